package com.company.product.services.deploy.smb.services;

/**
 * Checked failure of an SmbDeploymentService or SmbDeploymentSession call; the cause keeps the
 * underlying SMB failure.
 */
public class SmbDeploymentServiceException extends Exception {

    public SmbDeploymentServiceException(String message) {
        super(message);
    }

    public SmbDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
