package com.company.product.services.deploy.core.call;

/**
 * A generated certificate as PEM text together with its thumbprint bytes.
 */
public class CertificatePair {
    private final String pem;
    private final byte[] fingerprint;

    public CertificatePair(String pem, byte[] fingerprint) {
        this.pem = pem;
        this.fingerprint = fingerprint;
    }

    public String getPem() {
        return pem;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }
}
