/*
 * Declares a closeable session that creates folders and uploads streams on one host. Its close()
 * narrows AutoCloseable's signature so that it throws no checked exception.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;

import java.io.InputStream;

public interface SmbDeploymentSession extends AutoCloseable {
    void createFolder(String path) throws SmbDeploymentServiceException;

    void uploadFile(String path, InputStream inputStream,@N StopListener stopListener) throws SmbDeploymentServiceException;

    @Override
    void close();
}
