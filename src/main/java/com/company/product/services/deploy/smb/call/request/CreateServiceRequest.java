package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Creates a demand-start service of its own process that runs as LocalSystem. binaryPathName is
 * the full command line as Windows sees it, e.g. "\"C:\\Program Files\\X\\runner.exe\" arg"; a
 * null displayName leaves the display name equal to the service name.
 */
public class CreateServiceRequest extends ManageServiceRequest {
    private String displayName;
    private String binaryPathName;

    public CreateServiceRequest(HostInfo hostInfo, String name) {
        super(hostInfo, name);
    }

    public String getDisplayName() {
        return displayName;
    }

    public CreateServiceRequest setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getBinaryPathName() {
        return binaryPathName;
    }

    public CreateServiceRequest setBinaryPathName(String binaryPathName) {
        this.binaryPathName = binaryPathName;
        return this;
    }
}
