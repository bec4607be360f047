package com.company.product.services.deploy.core;

/**
 * Checked: the operation failed before the existing installation on the host was changed, so it
 * can be retried safely.
 */
public class TargetUntouchedException extends Exception {

    public TargetUntouchedException(String message) {
        super(message);
    }

    public TargetUntouchedException(String message, Throwable cause) {
        super(message, cause);
    }
}
