package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * path is an smb URL such as "smb://host/C$/folder/file"; a path naming only the share counts as
 * an existing file.
 */
public class CheckFileRequest extends PathRequest {

    public CheckFileRequest(HostInfo hostInfo, String path) {
        super(hostInfo, path);
    }
}
