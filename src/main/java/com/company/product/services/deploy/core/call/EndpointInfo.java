/*
 * Describes one target host for the deployment calls: its operating system, how it is reached, its
 * name, SSH port and logon credentials, plus proxy details. It is a plain mutable record whose
 * setters store their arguments unchecked.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * The remote host an operation targets and how to reach it. Setters return this so calls can be
 * chained.
 */
public class EndpointInfo {
    /**
     * Null until set; nothing defaults it from endpointType.
     */
    private PackageDeploymentService.OS os;
    private PackageDeploymentService.ENDPOINT_TYPE endpointType;
    /**
     * Null until set; no format or reachability check happens here.
     */
    private String hostname;
    /**
     * The SSH port; CIFS endpoints do not use it.
     */
    private int port = RemoteDeployConstants.DEFAULT_SSH_PORT;
    /**
     * Null until set; shared, not copied.
     */
    private EntranceCredentials credentials;
    /**
     * Separate from the copy that request objects such as ClearCertificateRequest hold; this class
     * does not consult theirs.
     */
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    public PackageDeploymentService.OS getOs() {
        return os;
    }

    public EndpointInfo setOs(PackageDeploymentService.OS os) {
        this.os = os;
        return this;
    }

    public PackageDeploymentService.ENDPOINT_TYPE getEndpointType() {
        return endpointType;
    }

    public EndpointInfo setEndpointType(PackageDeploymentService.ENDPOINT_TYPE endpointType) {
        this.endpointType = endpointType;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public EndpointInfo setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    /**
     * Returns the SSH default until setPort runs, since the field is initialised rather than left
     * at 0.
     */
    public int getPort() {
        return port;
    }

    /**
     * Any int is accepted here, with no check against the valid TCP range 1..65535.
     */
    public EndpointInfo setPort(int port) {
        this.port = port;
        return this;
    }

    public EntranceCredentials getCredentials() {
        return credentials;
    }

    public EndpointInfo setCredentials(EntranceCredentials credentials) {
        this.credentials = credentials;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public EndpointInfo setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }
}
