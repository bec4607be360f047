/*
 * Holds everything needed to open an SSH connection to one host: address, port, target operating
 * system, credentials and an optional proxy description, plus retry and timeout tuning. The
 * constructors fix the identity fields, which have no setters. The tuning values start from shared
 * defaults and may be overridden afterwards. The retry count, retry delay and read timeout setters
 * return the instance, so they can be chained after construction.
 */
package com.company.product.services.deploy.ssh.dto;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

public class SshConnectionInfo {

    /**
     * The constructors fix this value; the class offers a getter but no setter for it.
     */
    public enum TARGET_OS {
        UBUNTU,
        SLES,
        RHEL,
        LINUX, AIX
    }

    private TARGET_OS targetOs;
    /**
     * These defaults come from shared constants, and no setter checks for zero or negative values.
     */
    private int retryCount = RemoteDeployConstants.SSH_RETRY_COUNT_CONNECT;
    private int readTimeout = RemoteDeployConstants.DEFAULT_READ_TIMEOUT;
    private int retryDelay = RemoteDeployConstants.SSH_CONNECT_RETRY_DELAY;
    private int connectTimeout = RemoteDeployConstants.DEFAULT_CONNECT_TIMEOUT;
    private String host;
    private int port;
    private EntranceCredentials credentials;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    /**
     * Leaves the proxy description null; setTransporterHostProxyInfoDto can still supply it later.
     * No argument is validated.
     */
    public SshConnectionInfo(String host, int port, TARGET_OS targetOs, EntranceCredentials credentials) {
        this.host = host;
        this.port = port;
        this.targetOs = targetOs;
        this.credentials = credentials;
    }

    public SshConnectionInfo(String host, int port, TARGET_OS targetOs, EntranceCredentials credentials, TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.host = host;
        this.port = port;
        this.targetOs = targetOs;
        this.credentials = credentials;
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }

    public TARGET_OS getTargetOs() {
        return targetOs;
    }

    /**
     * Returns this, which allows chains such as new SshConnectionInfo(h, 22, TARGET_OS.RHEL,
     * c).setRetryCount(3).setReadTimeout(t).
     */
    public SshConnectionInfo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public SshConnectionInfo setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
        return this;
    }

    public SshConnectionInfo setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public EntranceCredentials getCredentials() {
        return credentials;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Returns void, unlike the chainable setters above, so it cannot continue a chain.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public void setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }
}
