/*
 * A WindowsServiceControlException subtype that can be built from a message alone or from a
 * message plus the underlying cause.
 */
package com.company.product.services.deploy.smb.services;

public class ServiceDeleteNotConfirmedException extends WindowsServiceControlException {

    public ServiceDeleteNotConfirmedException(String message) {
        super(message);
    }

    public ServiceDeleteNotConfirmedException(String message, Throwable cause) {
        super(message, cause);
    }
}
