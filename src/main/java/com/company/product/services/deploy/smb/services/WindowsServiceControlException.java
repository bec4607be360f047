package com.company.product.services.deploy.smb.services;

/**
 * Checked failure of a WindowsServiceControl call: the host, the service control manager or the
 * service refused or could not be reached.
 */
public class WindowsServiceControlException extends Exception {

    public WindowsServiceControlException(String message) {
        super(message);
    }

    public WindowsServiceControlException(String message, Throwable cause) {
        super(message, cause);
    }

    public WindowsServiceControlException(Throwable cause) {
        super(cause);
    }
}
