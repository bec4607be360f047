package com.company.product.services.deploy.smb.exception;

/**
 * The host did not answer on the SMB port in time.
 */
public class SmbTimeoutException extends SmbException {

    public SmbTimeoutException(String host, Throwable cause) {
        super("SMB connection to " + host + " timed out: " + causeText(cause), cause);
    }
}
