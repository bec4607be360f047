package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * The stop waits until the service reports itself stopped, querying it every pollIntervalMillis
 * (a default applies when unset).
 */
public class StopServiceRequest extends ManageServiceRequest {

    public StopServiceRequest(HostInfo hostInfo, String name) {
        super(hostInfo, name);
    }
}
