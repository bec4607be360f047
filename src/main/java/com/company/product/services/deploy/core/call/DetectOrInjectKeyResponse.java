package com.company.product.services.deploy.core.call;

public class DetectOrInjectKeyResponse {
    public enum RESULT {
        /** The file already held an id and a key; nothing was written. */
        ALREADY_EXIST,
        /** A new key (and an id if none was stored) was written. */
        INJECTED,
        /** No key was found and none was written. */
        NOT_EXIST
    }

    private final RESULT result;
    /**
     * The key as hex text; null when there is none.
     */
    private final String key;

    public DetectOrInjectKeyResponse(RESULT result, String keyHex) {
        this.result = result;
        this.key = keyHex;
    }

    public RESULT getResult() {
        return result;
    }

    public String getKey() {
        return key;
    }
}
