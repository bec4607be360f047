package com.company.product.services.deploy.nfs;

import com.company.product.services.deploy.nfs.call.CreateFileRequest;
import com.company.product.services.deploy.nfs.call.CreateFolderRequest;
import com.company.product.services.deploy.nfs.call.DeleteFileRequest;
import com.company.product.services.deploy.nfs.call.UploadFileRequest;
import com.company.product.utils.StreamUtils;
import com.sun.xfile.XFile;
import com.sun.xfile.XFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NfsDeploymentServiceImpl implements NfsDeploymentService {
    private static final String NFS_PREFIX = "nfs://";

    @Override
    public OutputStream createFile(CreateFileRequest request) throws NfsDeploymentServiceException {
        try {
            // The stream comes back open and unbuffered; closing it is up to the caller.
            return new XFileOutputStream(constructPath(request.getPath()));
        } catch (Throwable t) {
            throw new NfsDeploymentServiceException(t);
        }
    }

    @Override
    public void deleteFile(DeleteFileRequest request) throws NfsDeploymentServiceException {
        try {
            XFile file = new XFile(constructPath(request.getPath()));
            // Only an existing regular file is deleted; a missing path or a directory is left
            // alone without an error. A file the server refuses to remove is an error.
            if (file.exists() && file.isFile() && !file.delete()) {
                throw new IOException("Cannot delete " + request.getPath());
            }
        } catch (Throwable t) {
            throw new NfsDeploymentServiceException(t);
        }
    }

    @Override
    public void uploadFile(UploadFileRequest request) throws NfsDeploymentServiceException {
        // Resources close in reverse order, the input stream first and then the buffered output,
        // whose close flushes the remaining buffered bytes before the NFS stream itself closes.
        try (
                OutputStream outputStream = new BufferedOutputStream(new XFileOutputStream(constructPath(request.getPath())));
                InputStream inputStream = request.getInputStream()) {
            StreamUtils.copyStream(inputStream, outputStream);
        } catch (Throwable t) {
            throw new NfsDeploymentServiceException(t);
        }
    }

    @Override
    public void createFolder(CreateFolderRequest request) throws NfsDeploymentServiceException {
        try {
            XFile file = new XFile(constructPath(request.getPath()));
            // mkdirs also creates any missing parent folders. It answers false for a folder that
            // is already there, which is no error.
            if (!file.mkdirs() && !file.isDirectory()) {
                throw new IOException("Cannot create " + request.getPath());
            }
        } catch (Throwable t) {
            throw new NfsDeploymentServiceException(t);
        }
    }

    private String constructPath(String path) {
        if (path != null && !path.startsWith(NFS_PREFIX)) {
            return NFS_PREFIX + path;
        } else {
            return path;
        }
    }
}
