/*
 * Holds the inputs for one OS version detection: the requester, the endpoint to probe and a string
 * of skip indicators. Each setter returns this so calls chain, and none of the three fields is
 * checked or defaulted, so each stays null until set.
 */
package com.company.product.services.deploy.core.call;

public class DetectOsVersionRequest {
    private RequesterInfo requesterInfo;
    private EndpointInfo endpointInfo;
    /**
     * Kept as one raw string; any splitting is left to the code that reads it.
     */
    private String workstationDetectionSkipIndicators;

    public RequesterInfo getRequesterInfo() {
        return requesterInfo;
    }

    public DetectOsVersionRequest setRequesterInfo(RequesterInfo requesterInfo) {
        this.requesterInfo = requesterInfo;
        return this;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public DetectOsVersionRequest setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
        return this;
    }

    public String getWorkstationDetectionSkipIndicators() {
        return workstationDetectionSkipIndicators;
    }

    public DetectOsVersionRequest setWorkstationDetectionSkipIndicators(String workstationDetectionSkipIndicators) {
        this.workstationDetectionSkipIndicators = workstationDetectionSkipIndicators;
        return this;
    }
}
