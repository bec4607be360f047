package com.company.product.services.deploy.nfs;

import com.company.product.services.deploy.nfs.call.CreateFileRequest;
import com.company.product.services.deploy.nfs.call.CreateFolderRequest;
import com.company.product.services.deploy.nfs.call.DeleteFileRequest;
import com.company.product.services.deploy.nfs.call.UploadFileRequest;

import java.io.OutputStream;

/**
 * File operations on an NFS export. Paths are NFS URLs; a path without the "nfs://" prefix gets
 * it added.
 */
public interface NfsDeploymentService {

    /**
     * The caller owns the returned stream and must close it.
     */
    OutputStream createFile(CreateFileRequest request) throws NfsDeploymentServiceException;

    /**
     * Deletes only an existing regular file; a missing path is not an error.
     */
    void deleteFile(DeleteFileRequest request) throws NfsDeploymentServiceException;

    /**
     * Copies the request's stream to the path and closes the stream.
     */
    void uploadFile(UploadFileRequest request) throws NfsDeploymentServiceException;

    /**
     * Also creates any missing parent folders.
     */
    void createFolder(CreateFolderRequest request) throws NfsDeploymentServiceException;
}
