/*
 * A WindowsServiceControlException subtype with only a message, so this case can be caught on its
 * own.
 */
package com.company.product.services.deploy.smb.services;

public class ServiceRunningException extends WindowsServiceControlException {

    public ServiceRunningException(String message) {
        super(message);
    }
}
