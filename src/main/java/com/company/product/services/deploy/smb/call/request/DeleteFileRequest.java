package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Each path is an smb URL of a file on the host's C$ share; missing files are skipped.
 */
public class DeleteFileRequest {
    private final HostInfo hostInfo;
    private final String[] paths;

    /**
     * Calling with no paths gives an empty array, not null.
     */
    public DeleteFileRequest(HostInfo hostInfo, String... paths) {
        this.hostInfo = hostInfo;
        this.paths = paths;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String[] getPaths() {
        return paths;
    }
}
