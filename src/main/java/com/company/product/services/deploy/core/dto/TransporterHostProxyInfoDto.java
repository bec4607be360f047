/*
 * Describes the proxy host through which transporter connections go: address, port, key and
 * fingerprint bytes, an identifier and connection options. Every field except internalPort is
 * final and set once by the constructors. The static toHTTPProxyData turns an instance into the
 * proxy settings the ganymed-ssh2 library takes, and toString writes out every field as text.
 */
package com.company.product.services.deploy.core.dto;

import ch.ethz.ssh2.HTTPProxyData;

import java.util.Arrays;
import java.util.Objects;

public class TransporterHostProxyInfoDto {
    private final String uuid;
    private final String proxyHost;
    private final int proxyPort;
    /**
     * The constructor stores the caller's arrays as they are and the getters return those same
     * references, not copies.
     */
    private final byte[] key;
    private final byte[] fingerprint;
    private final boolean isActiveDirectConnect;
    /**
     * An Integer, unlike proxyPort, so a missing value stays null instead of becoming 0.
     */
    private Integer internalPort;
    private final boolean supportsBottleneckDetection;

    public TransporterHostProxyInfoDto(String proxyHost, int proxyPort, byte[] key, byte[] fingerprint,
                                       String uuid, boolean isActiveDirectConnect, Integer internalPort) {
        // Seven-argument form that passes false for supportsBottleneckDetection, so callers that
        // do not give that flag get it off.
        this(proxyHost, proxyPort, key, fingerprint, uuid, isActiveDirectConnect, internalPort, false);
    }

    public TransporterHostProxyInfoDto(String proxyHost, int proxyPort, byte[] key, byte[] fingerprint,
                                       String uuid, boolean isActiveDirectConnect, Integer internalPort,
                                       boolean supportsBottleneckDetection) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.isActiveDirectConnect = isActiveDirectConnect;
        this.internalPort = internalPort;
        this.supportsBottleneckDetection = supportsBottleneckDetection;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isActiveDirectConnect() {
        return isActiveDirectConnect;
    }

    public Integer getInternalPort() {
        return internalPort;
    }

    public boolean isSupportsBottleneckDetection() {
        return supportsBottleneckDetection;
    }

    /**
     * A null dto gives a null result instead of an exception. Only proxyHost and proxyPort reach the
     * HTTPProxyData: ganymed-ssh2 has no place for key, fingerprint, uuid, activeDirectConnect,
     * internalPort or supportsBottleneckDetection.
     */
    public static HTTPProxyData toHTTPProxyData(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        HTTPProxyData httpProxyData = null;
        if (Objects.nonNull(transporterHostProxyInfoDto)) {
            // The three nulls leave the proxy user, password and extra request header lines unset,
            // so the proxy is used without authentication.
            httpProxyData = new HTTPProxyData(
                    transporterHostProxyInfoDto.getProxyHost()
                    , transporterHostProxyInfoDto.getProxyPort()
                    , null, null, null);
        }
        return httpProxyData;
    }

    @Override
    public String toString() {
        // Arrays.toString writes the key and fingerprint bytes element by element, and writes a
        // null array as the word null.
        return "TransporterHostProxyInfo{" +
                "uuid='" + uuid + '\'' +
                ", proxyHost='" + proxyHost + '\'' +
                ", proxyPort=" + proxyPort +
                ", key=" + Arrays.toString(key) +
                ", fingerprint=" + Arrays.toString(fingerprint) +
                ", isActiveDirectConnect=" + isActiveDirectConnect +
                ", internalPort=" + internalPort +
                ", supportsBottleneckDetection=" + supportsBottleneckDetection +
                '}';
    }
}
