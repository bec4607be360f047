package com.company.product.services.deploy.core.dto;

/**
 * A user name and password. An empty password makes SSH try the "none" method instead of sending
 * it.
 */
public class UsernamePasswordCredentials implements EntranceCredentials {
    private final String user;
    private final String password;

    public UsernamePasswordCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
