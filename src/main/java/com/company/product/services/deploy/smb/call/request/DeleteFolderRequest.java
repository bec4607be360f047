package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * path is an smb URL; the folder is deleted with its contents, and a missing folder is not an
 * error.
 */
public class DeleteFolderRequest extends PathRequest {

    public DeleteFolderRequest(HostInfo hostInfo, String path) {
        super(hostInfo, path);
    }
}
