package com.company.product.services.deploy.linux;

/**
 * Checked, so every LinuxDeploymentService caller must catch or declare it.
 */
public class LinuxDeploymentServiceException extends Exception {
    public LinuxDeploymentServiceException(String message) {
        super(message);
    }

    public LinuxDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
