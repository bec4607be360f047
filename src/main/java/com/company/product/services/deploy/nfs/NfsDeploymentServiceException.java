package com.company.product.services.deploy.nfs;

/**
 * Checked, so every NfsDeploymentService caller must catch or declare it.
 */
public class NfsDeploymentServiceException extends Exception {
    public NfsDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
