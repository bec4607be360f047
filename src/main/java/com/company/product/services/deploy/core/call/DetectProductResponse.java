package com.company.product.services.deploy.core.call;

/**
 * A successful response carries the parsed script output; an unsuccessful one leaves
 * detectionInfo null. Setters return this so calls can be chained.
 */
public class DetectProductResponse {
    private boolean success;
    /**
     * The exit code of the detection script, stored as given.
     */
    private int exitCode;
    private DetectionInfo detectionInfo;

    public boolean isSuccess() {
        return success;
    }

    public DetectProductResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public int getExitCode() {
        return exitCode;
    }

    public DetectProductResponse setExitCode(int exitCode) {
        this.exitCode = exitCode;
        return this;
    }

    public DetectionInfo getDetectionInfo() {
        return detectionInfo;
    }

    public DetectProductResponse setDetectionInfo(DetectionInfo detectionInfo) {
        this.detectionInfo = detectionInfo;
        return this;
    }
}
