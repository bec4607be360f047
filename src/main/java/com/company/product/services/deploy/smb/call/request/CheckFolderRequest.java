package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * path is an smb URL such as "smb://host/C$/folder/".
 */
public class CheckFolderRequest extends PathRequest {

    public CheckFolderRequest(HostInfo hostInfo, String path) {
        super(hostInfo, path);
    }
}
