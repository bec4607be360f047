package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * path is an smb URL such as "smb://host/C$/folder/file"; an existing file is truncated.
 */
public class CreateFileRequest extends PathRequest {

    public CreateFileRequest(HostInfo hostInfo, String path) {
        super(hostInfo, path);
    }
}
