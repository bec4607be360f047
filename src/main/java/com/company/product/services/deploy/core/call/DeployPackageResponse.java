package com.company.product.services.deploy.core.call;

public class DeployPackageResponse {
    public enum RESULT {
        /** A running installation was found and left as it was. */
        ALREADY_EXIST,
        DEPLOYED,
        FAILURE
    }

    private final RESULT result;
    /**
     * The installer's exit code, stored as given.
     */
    private final int exitCode;
    /**
     * The transporter's key, when one was written; otherwise null.
     */
    private byte[] key;
    /**
     * Thumbprint of the certificate uploaded with the package, or null.
     */
    private final byte[] fingerprint;

    public DeployPackageResponse(RESULT result, int exitCode, byte[] key, byte[] fingerprint) {
        this.result = result;
        this.exitCode = exitCode;
        this.key = key;
        this.fingerprint = fingerprint;
    }

    public RESULT getResult() {
        return result;
    }

    public int getExitCode() {
        return exitCode;
    }

    public byte[] getKey() {
        return key;
    }

    public DeployPackageResponse setKey(byte[] key) {
        this.key = key;
        return this;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }
}
