package com.company.product.services.deploy.smb.exception;

/**
 * The host refused the logon. The message always names the host and carries the reason text, so
 * callers may match on it (e.g. "access is denied").
 */
public class SmbAuthenticationException extends SmbException {

    public SmbAuthenticationException(String host, String message) {
        super("SMB authentication failed on " + host + ": " + message);
    }

    public SmbAuthenticationException(String host, Throwable cause) {
        super("SMB authentication failed on " + host + ": " + causeText(cause), cause);
    }
}
