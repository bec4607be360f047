/*
 * Bundles the inputs of a certificate-clearing call: where the host is, the proxy details, and
 * which remote file to remove. Each setter stores the reference it is given, with no checks.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * Every field stays null until its setter runs. Setters return this so calls can be chained.
 */
public class ClearCertificateRequest {
    private EndpointInfo endpointInfo;
    /**
     * Held apart from the proxy details inside EndpointInfo, so the two may differ; nothing in
     * this class keeps them in step.
     */
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    /**
     * The remote certificate file to delete.
     */
    private String targetFile;

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public ClearCertificateRequest setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public ClearCertificateRequest setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }

    public String getTargetFile() {
        return targetFile;
    }

    public ClearCertificateRequest setTargetFile(String targetFile) {
        this.targetFile = targetFile;
        return this;
    }
}
