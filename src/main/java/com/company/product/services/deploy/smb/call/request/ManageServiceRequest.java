/*
 * Base request naming a service on a host; host and name are fixed at construction, and only the
 * poll interval can change later.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

@SuppressWarnings("checkstyle:HiddenField")
public class ManageServiceRequest {
    private HostInfo hostInfo;
    private String name;
    private Integer pollIntervalMillis;

    public ManageServiceRequest(HostInfo hostInfo, String name) {
        this.hostInfo = hostInfo;
        this.name = name;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String getName() {
        return name;
    }

    public Integer getPollIntervalMillis() {
        return pollIntervalMillis;
    }

    /**
     * Returns the ManageServiceRequest type, so in a DeleteServiceRequest chain it has to come
     * last, or the subclass setters are no longer reachable without a cast.
     */
    public ManageServiceRequest setPollIntervalMillis(Integer pollIntervalMillis) {
        this.pollIntervalMillis = pollIntervalMillis;
        return this;
    }
}
