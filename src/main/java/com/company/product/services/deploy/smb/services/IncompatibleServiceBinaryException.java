/*
 * A WindowsServiceControlException subtype that carries only a message, with no cause.
 */
package com.company.product.services.deploy.smb.services;

public class IncompatibleServiceBinaryException extends WindowsServiceControlException {

    public IncompatibleServiceBinaryException(String message) {
        super(message);
    }
}
