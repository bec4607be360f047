package com.company.product.services.deploy.nfs.call;

/**
 * path is an NFS URL ("nfs://host/export/..."); without the prefix the service adds it.
 */
public class CreateFolderRequest {
    private String path;

    public String getPath() {
        return path;
    }

    public CreateFolderRequest setPath(String path) {
        this.path = path;
        return this;
    }
}
