package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * path is an smb URL; only the last folder level is created, its parent must exist. A path
 * without "C$" is served by the share of the drive letter just before its first "$".
 */
public class CreateFolderRequest extends PathRequest {

    public CreateFolderRequest(HostInfo hostInfo, String path) {
        super(hostInfo, path);
    }
}
