package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * Reads or writes the id and key file (bhsvc.id) of an installed transporter. Setters return this
 * so calls can be chained.
 */
public class DetectOrInjectKeyRequest {
    private EndpointInfo endpointInfo;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    /**
     * The remote bhsvc.id: a POSIX path on SSH hosts, an smb:// URL on Windows hosts.
     */
    private String targetFile;
    /**
     * Optional key as hex text; when empty, a key is generated. Only the SSH hosts use it.
     */
    private String key;
    /**
     * Never writes; reports the key found, if any.
     */
    private boolean detectOnly;
    /**
     * Keeps the stored id, if any, and always writes a new key.
     */
    private boolean injectOnly;

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public DetectOrInjectKeyRequest setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public DetectOrInjectKeyRequest setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }

    public String getTargetFile() {
        return targetFile;
    }

    public DetectOrInjectKeyRequest setTargetFile(String targetFile) {
        this.targetFile = targetFile;
        return this;
    }

    public String getKey() {
        return key;
    }

    public DetectOrInjectKeyRequest setKey(String key) {
        this.key = key;
        return this;
    }

    public boolean isDetectOnly() {
        return detectOnly;
    }

    public DetectOrInjectKeyRequest setDetectOnly(boolean detectOnly) {
        this.detectOnly = detectOnly;
        return this;
    }

    public boolean isInjectOnly() {
        return injectOnly;
    }

    public DetectOrInjectKeyRequest setInjectOnly(boolean injectOnly) {
        this.injectOnly = injectOnly;
        return this;
    }
}
