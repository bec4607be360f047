package com.company.product.services.deploy.ssh.exception;

/**
 * Checked: a user name and password could not be tried by password authentication, because the
 * server offers neither password nor keyboard-interactive, or offers keyboard-interactive alone and
 * that login failed.
 */
public class AuthenticationMethodFailed extends Exception {

    public AuthenticationMethodFailed(String message) {
        super(message);
    }
}
