package com.company.product.services.deploy.nfs.call;

import java.io.InputStream;

/**
 * path is an NFS URL ("nfs://host/export/..."); without the prefix the service adds it. The
 * service reads inputStream to its end and closes it.
 */
public class UploadFileRequest {
    private String path;
    private InputStream inputStream;

    public String getPath() {
        return path;
    }

    public UploadFileRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public UploadFileRequest setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }
}
