package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * A request for one smb path, such as "smb://host/C$/folder/file", on a host.
 */
public class PathRequest {
    private final HostInfo hostInfo;
    private final String path;

    public PathRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String getPath() {
        return path;
    }
}
