package com.company.product.services.core.exceptions;

/**
 * Unchecked: the requested operating system, target or option is not supported. It is thrown
 * before the remote host is changed.
 */
public class FeatureNotSupportedException extends RuntimeException {

    public FeatureNotSupportedException() {
        super();
    }

    public FeatureNotSupportedException(String message) {
        super(message);
    }
}
