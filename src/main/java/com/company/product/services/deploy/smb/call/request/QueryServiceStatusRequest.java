package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * name is the service's key name (e.g. "bhsvc"), not its display name.
 */
public class QueryServiceStatusRequest extends ManageServiceRequest {

    public QueryServiceStatusRequest(HostInfo hostInfo, String name) {
        super(hostInfo, name);
    }
}
