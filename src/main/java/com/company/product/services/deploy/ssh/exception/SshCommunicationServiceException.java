package com.company.product.services.deploy.ssh.exception;

/**
 * Checked: no SSH connection could be set up, for example an empty host name or a stop
 * requested while connecting.
 */
public class SshCommunicationServiceException extends Exception {

    public SshCommunicationServiceException(String message) {
        super(message);
    }
}
