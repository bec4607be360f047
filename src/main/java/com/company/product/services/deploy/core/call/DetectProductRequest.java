package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * Every field stays null until its setter runs; the progress listener must be set before the
 * request is used. Setters return this so calls can be chained.
 */
public class DetectProductRequest {
    private EndpointInfo endpointInfo;
    private ProgressListener progressListener;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    /**
     * Local path of the detection script. It is uploaded to /tmp on the host and run there; its
     * key=value output fills the DetectionInfo of the response.
     */
    private String detectScriptPath;

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public DetectProductRequest setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public DetectProductRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public DetectProductRequest setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }

    public String getDetectScriptPath() {
        return detectScriptPath;
    }

    public DetectProductRequest setDetectScriptPath(String detectScriptPath) {
        this.detectScriptPath = detectScriptPath;
        return this;
    }
}
