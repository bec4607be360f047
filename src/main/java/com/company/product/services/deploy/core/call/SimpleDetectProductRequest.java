package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * Asks only whether the product folders exist under targetFolder. The endpoint is read through
 * getEndpoint(), not getEndpointInfo(). The progress listener must be set before the request is
 * used. Setters return this so calls can be chained.
 */
public class SimpleDetectProductRequest {
    private EndpointInfo endpoint;
    private ProgressListener progressListener;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    /**
     * The same default install folder as DeployPackageRequest.
     */
    private String targetFolder = "/opt/vendorapp";

    public EndpointInfo getEndpoint() {
        return endpoint;
    }

    public SimpleDetectProductRequest setEndpoint(EndpointInfo endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public SimpleDetectProductRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public SimpleDetectProductRequest setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public SimpleDetectProductRequest setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
        return this;
    }
}
