package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * path is an smb URL; only the last folder level is created, its parent must exist. A path
 * without "C$" is served by the share of the drive letter just before its first "$".
 */
public class CreateFolderRequest {
    private final HostInfo hostInfo;
    private final String path;

    public CreateFolderRequest(HostInfo hostInfo, String path) {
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
