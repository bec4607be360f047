package com.company.product.services.deploy.smb.call.response;

/**
 * Either the host that answered (reason null), the host that refused the credentials or the
 * access together with that reason, or only a reason when no host could be used (host null).
 */
public class CheckConnectionResponse {
    private final String host;
    private final REASON reason;

    public CheckConnectionResponse(String host) {
        this(host, null);
    }

    public CheckConnectionResponse(REASON reason) {
        this(null, reason);
    }

    public CheckConnectionResponse(String host, REASON reason) {
        this.host = host;
        this.reason = reason;
    }

    public String getHost() {
        return host;
    }

    public REASON getReason() {
        return reason;
    }

    public enum REASON {
        /** The credentials were rejected. */
        INVALID_CREDENTIAL,
        /** Logged on, but the account may not open the administrative share. */
        ACCESS_DENIED,
        /** The host refused the share (e.g. administrative shares turned off). */
        SHARES_DISABLED,
        /** The host did not answer in time. */
        CONNECTION_TIMEOUT,
        /** The host speaks only SMB1. */
        SMB2REQUIRED,
        /** Any other failure, or no host to try. */
        INVALID_OS_CONFIGURATION
    }
}
