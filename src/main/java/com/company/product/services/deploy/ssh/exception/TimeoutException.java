/*
 * Checked exception for a timed-out connection attempt, recording the host and port it targeted.
 * Host and port are fixed at construction. The proxy details, the proxy-error flag, the detail
 * message and the underlying connect failure are attached afterwards through setters, so handlers
 * must expect them to be null or false.
 */
package com.company.product.services.deploy.ssh.exception;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

public class TimeoutException extends Exception {

    private final String host;
    private final int port;
    /**
     * These fields stay null, and isProxyError stays false, until their setters run.
     */
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    private boolean isProxyError;
    private String causedDetailMessage;
    private Throwable connectFailure;

    /**
     * The cause goes into the standard exception chain, apart from connectFailure, which only its
     * own setter fills.
     */
    public TimeoutException(String message, Throwable cause, String host, int port) {
        super(message, cause);
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isProxyError() {
        return isProxyError;
    }

    public void setProxyError(boolean proxyError) {
        isProxyError = proxyError;
    }

    public String getCausedDetailMessage() {
        return causedDetailMessage;
    }

    public void setCausedDetailMessage(String causedDetailMessage) {
        this.causedDetailMessage = causedDetailMessage;
    }

    public Throwable getConnectFailure() {
        return connectFailure;
    }

    public void setConnectFailure(Throwable connectFailure) {
        this.connectFailure = connectFailure;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public void setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }
}
