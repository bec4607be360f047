package com.company.product.services.deploy.core.dto;

/**
 * A user name with a private key for SSH public key authentication.
 */
public class LinuxPkiCredentials implements EntranceCredentials {
    private final String user;
    /**
     * The private key as PEM text.
     */
    private final String keyMaterial;
    /**
     * Passphrase of the private key; null when the key is not encrypted.
     */
    private final String password;

    public LinuxPkiCredentials(String user, String keyMaterial, String password) {
        this.user = user;
        this.keyMaterial = keyMaterial;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public String getPassword() {
        return password;
    }
}
