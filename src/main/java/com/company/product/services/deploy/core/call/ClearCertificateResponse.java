package com.company.product.services.deploy.core.call;

public class ClearCertificateResponse {
    public enum RESULT {
        /** The certificate file existed and was deleted. */
        CLEAR,
        /** No certificate file was found to delete. */
        FAILURE
    }

    private final RESULT result;

    public ClearCertificateResponse(RESULT result) {
        this.result = result;
    }

    public RESULT getResult() {
        return result;
    }
}
