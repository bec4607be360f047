package com.company.product.services.core.progress;

/**
 * Checked: the caller's listener asked to stop, so the operation ended early. It is not a failure
 * of the target and is passed on unchanged rather than wrapped as one.
 */
public class ExecutionStoppedException extends Exception {

    public ExecutionStoppedException() {
        super("execution stopped");
    }
}
