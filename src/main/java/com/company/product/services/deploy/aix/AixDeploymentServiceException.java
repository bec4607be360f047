/*
 * Checked exception built from either a message or a cause, declared by AixDeploymentService
 * methods.
 */
package com.company.product.services.deploy.aix;

public class AixDeploymentServiceException extends Exception {
    public AixDeploymentServiceException(String message) {
        super(message);
    }

    public AixDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
