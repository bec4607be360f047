package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts are tried in order with the same credentials; a null proxy means a direct connection.
 */
public class CheckConnectionRequest {
    private List<String> hosts = new ArrayList<>();
    private String username;
    private String password;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    public List<String> getHosts() {
        return hosts;
    }

    public CheckConnectionRequest setHosts(List<String> hosts) {
        this.hosts = hosts;
        return this;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Accepts "user", "user@domain", or the domain and the user joined by a backslash.
     */
    public CheckConnectionRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CheckConnectionRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public CheckConnectionRequest setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }
}
