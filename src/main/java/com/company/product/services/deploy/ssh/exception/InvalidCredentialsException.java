package com.company.product.services.deploy.ssh.exception;

/**
 * Checked: the server refused the credentials, authentication broke off with an I/O error, or
 * the kind of credentials is not supported.
 */
public class InvalidCredentialsException extends Exception {

    public InvalidCredentialsException(String message) {
        super(message);
    }
}
