package com.company.product.services.deploy.smb.exception;

/**
 * The host offers no SMB dialect this client speaks (SMB 2 or later is required).
 */
public class SmbNotSupportedException extends SmbException {

    public SmbNotSupportedException(String host, Throwable cause) {
        super("Host " + host + " does not support SMB 2 or later: " + causeText(cause), cause);
    }
}
