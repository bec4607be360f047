package com.company.product.services.deploy.smb.exception;

/**
 * Checked failure of an SMB connection, logon or share. The (String, Throwable) form takes its
 * message as given, which may be just the host name.
 */
public class SmbException extends Exception {

    public SmbException(String message) {
        super(message);
    }

    public SmbException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmbException(Throwable cause) {
        super(cause);
    }

    /**
     * The cause's message, or its class name when it has none; "unknown cause" for null.
     */
    static String causeText(Throwable cause) {
        if (cause == null) {
            return "unknown cause";
        }
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
    }
}
