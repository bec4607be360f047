package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * path is an smb URL; the folder is deleted with its contents, and a missing folder is not an
 * error.
 */
public class DeleteFolderRequest {
    private final HostInfo hostInfo;
    private final String path;

    public DeleteFolderRequest(HostInfo hostInfo, String path) {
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
