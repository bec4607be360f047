/*
 * Adds four delete options to the host and service name kept by ManageServiceRequest.
 * ignoreIfNotPresent can only be set through the three-argument constructor, while requireAbsent,
 * refuseIfRunning and maxWaitMillis are set through chainable setters. The booleans default to
 * false and maxWaitMillis to null.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

public class DeleteServiceRequest extends ManageServiceRequest {
    private boolean ignoreIfNotPresent;
    private boolean requireAbsent;
    private boolean refuseIfRunning;
    /**
     * An Integer, so it stays null until set, which is different from an explicit 0.
     */
    private Integer maxWaitMillis;

    public DeleteServiceRequest(HostInfo hostInfo, String name) {
        super(hostInfo, name);
    }

    public DeleteServiceRequest(HostInfo hostInfo, String name, boolean ignoreIfNotPresent) {
        super(hostInfo, name);
        this.ignoreIfNotPresent = ignoreIfNotPresent;
    }

    public boolean isIgnoreIfNotPresent() {
        return ignoreIfNotPresent;
    }

    public boolean isRequireAbsent() {
        return requireAbsent;
    }

    public boolean isRefuseIfRunning() {
        return refuseIfRunning;
    }

    public DeleteServiceRequest setRefuseIfRunning(boolean refuseIfRunning) {
        this.refuseIfRunning = refuseIfRunning;
        return this;
    }

    public DeleteServiceRequest setRequireAbsent(boolean requireAbsent) {
        this.requireAbsent = requireAbsent;
        return this;
    }

    public Integer getMaxWaitMillis() {
        return maxWaitMillis;
    }

    public DeleteServiceRequest setMaxWaitMillis(Integer maxWaitMillis) {
        this.maxWaitMillis = maxWaitMillis;
        return this;
    }

}
