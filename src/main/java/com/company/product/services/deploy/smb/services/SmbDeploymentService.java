/*
 * Declares the remote file operations used for SMB deployment: free-space and connection checks,
 * file and folder existence tests, a folder emptiness test, locked-file lookup, create, delete,
 * upload and several forms of download. Each operation takes its own request object, except
 * openSession, which takes a HostInfo and returns a session. Every method except checkConnection
 * declares SmbDeploymentServiceException; checkConnection declares no checked exception, so
 * callers read its outcome from the returned CheckConnectionResponse.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CheckConnectionRequest;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.FindLockedFilesRequest;
import com.company.product.services.deploy.smb.call.request.GetFreeSpaceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.call.response.CheckConnectionResponse;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.function.Function;

public interface SmbDeploymentService
{
    long getFreeSpace( GetFreeSpaceRequest request ) throws SmbDeploymentServiceException;

    CheckConnectionResponse checkConnection( CheckConnectionRequest request );

    boolean checkFile( CheckFileRequest request ) throws SmbDeploymentServiceException;

    Set<String> findLockedFiles( FindLockedFilesRequest request ) throws SmbDeploymentServiceException;

    boolean checkFolder( CheckFolderRequest request ) throws SmbDeploymentServiceException;

    /**
     * Takes the same request type as createEmptyFile, but returns an OutputStream for writing the
     * file's content, whereas createEmptyFile returns nothing.
     */
    OutputStream createFile( CreateFileRequest request ) throws SmbDeploymentServiceException;

    /**
     * This is the only method here that takes a HostInfo rather than a request object.
     */
    SmbDeploymentSession openSession( HostInfo hostInfo ) throws SmbDeploymentServiceException;

    void createEmptyFile( CreateFileRequest request ) throws SmbDeploymentServiceException;

    void deleteFile( DeleteFileRequest request ) throws SmbDeploymentServiceException;

    void uploadFile( UploadFileRequest request ) throws SmbDeploymentServiceException;

    /**
     * This is the first of four download variants that share DownloadFileRequest. They differ in
     * how the content reaches the caller: a String array here, a caller-supplied Function applied
     * to an InputStream, a byte array, or a copy into a given OutputStream.
     */
    String[] downloadFile( DownloadFileRequest request ) throws SmbDeploymentServiceException;
    
    <T> T downloadFileByHandler( DownloadFileRequest request, Function<InputStream, T> resultHandler ) throws SmbDeploymentServiceException;
    
    byte[] downloadFileAsByteArray( DownloadFileRequest request ) throws SmbDeploymentServiceException;
    
    /**
     * Writes into the caller's stream instead of returning the content; the interface does not
     * define what the int result means.
     */
    int downloadFileToOutputStream( DownloadFileRequest request, OutputStream outputStream ) throws SmbDeploymentServiceException;

    void createFolder( CreateFolderRequest request ) throws SmbDeploymentServiceException;

    void deleteFolder( DeleteFolderRequest request ) throws SmbDeploymentServiceException;

    /**
     * Shares CheckFolderRequest with checkFolder, so one request object can serve both the
     * existence test and this emptiness test.
     */
    boolean checkEmptyFolder( CheckFolderRequest request ) throws SmbDeploymentServiceException;

}
