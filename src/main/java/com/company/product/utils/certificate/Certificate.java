package com.company.product.utils.certificate;

/**
 * A certificate as PEM text, as it is uploaded to the transporter (certificate.pem).
 */
public class Certificate {

    private final String pem;

    public Certificate(String pem) {
        this.pem = pem;
    }

    public String getPem() {
        return pem;
    }
}
