package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * The free space reported is that of the host's C$ share; path is kept for the caller's own
 * reference and does not select the share.
 */
public class GetFreeSpaceRequest extends PathRequest {

    public GetFreeSpaceRequest(HostInfo hostInfo, String path) {
        super(hostInfo, path);
    }
}
