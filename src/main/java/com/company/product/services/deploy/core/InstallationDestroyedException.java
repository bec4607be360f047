package com.company.product.services.deploy.core;

/**
 * Checked: the operation failed after the existing installation on the host may have been altered,
 * so the host may be left without a working installation.
 */
public class InstallationDestroyedException extends Exception {

    /**
     * The cause may be null.
     */
    public InstallationDestroyedException(String message, Throwable cause) {
        super(message, cause);
    }

    public InstallationDestroyedException(Throwable cause) {
        super(cause);
    }
}
