package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * The start is requested without waiting for the service to report itself running.
 */
public class StartServiceRequest extends ManageServiceRequest {

    public StartServiceRequest(HostInfo hostInfo, String name) {
        super(hostInfo, name);
    }
}
