package com.company.product.services.deploy.nfs.call;

/**
 * path is an NFS URL ("nfs://host/export/..."); without the prefix the service adds it.
 */
public class DeleteFileRequest {
    private String path;

    public String getPath() {
        return path;
    }

    public DeleteFileRequest setPath(String path) {
        this.path = path;
        return this;
    }
}
