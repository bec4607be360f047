package com.company.product.services.deploy.windows;

/**
 * Checked, so every WindowsDeploymentService caller must catch or declare it.
 */
public class WindowsDeploymentServiceException extends Exception {
    public WindowsDeploymentServiceException(String message) {
        super(message);
    }

    /**
     * The cause may be null.
     */
    public WindowsDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public WindowsDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
