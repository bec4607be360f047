/*
 * Holds the connection details for one remote host: address, ports, OS type, password or
 * private-key credentials, key and fingerprint bytes, an optional proxy descriptor and an agent
 * folder. The constructors fill in credentials and OS type, and leave ports, key, fingerprint and
 * agent folder null until the fluent setters assign them. Lombok supplies the getters, toString,
 * and equals/hashCode over every field, comparing the array fields by content.
 */
package com.company.product.services.deploy.smb.model;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class HostInfo {

    private String host;
    private Integer port;
    private Integer sshPort;
    /**
     * Only the no-argument constructor keeps UNKNOWN; every other constructor overwrites it with
     * its argument, which may be null.
     */
    private OS_TYPE osType = OS_TYPE.UNKNOWN;
    private String username;
    private String password;
    private char[] privateKey = null;

    private byte[] key;
    private byte[] fingerprint;

    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    private String agentFolder;

    public HostInfo() {
    }

    public HostInfo(String host, String username, String password, OS_TYPE osType) {
        // Delegates with a null private key, so only the password credential is set.
        this(host, username, null, password, osType);
    }

    public HostInfo(String host, String username, char[] privateKey, OS_TYPE osType) {
        // Delegates with a null password, so only the private key credential is set.
        this(host, username, privateKey, null, osType);
    }

    public HostInfo(String host, String username, char[] privateKey, String password, OS_TYPE osType) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.privateKey = privateKey;
        this.osType = osType;
    }

    public HostInfo(String host, String username, String password, TransporterHostProxyInfoDto transporterHostProxyInfoDto, OS_TYPE osType) {
        this(host, username, null, password, osType);
        // Assigned after delegation because the five-argument constructor has no parameter for the
        // proxy; the private key stays null.
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }


    /**
     * These setters return this so calls can be chained; Lombok does not generate a setter where a
     * method of that name already exists.
     */
    public HostInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public HostInfo setPort(Integer port) {
        this.port = port;
        return this;
    }

    public HostInfo setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public HostInfo setOsType(OS_TYPE osType) {
        this.osType = osType;
        return this;
    }

    public HostInfo setUsername(String username) {
        this.username = username;
        return this;
    }

    public HostInfo setPassword(String password) {
        this.password = password;
        return this;
    }

    public HostInfo setPrivateKey(char[] privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public HostInfo setKey(byte[] key) {
        this.key = key;
        return this;
    }

    public HostInfo setFingerprint(byte[] fingerprint) {
        this.fingerprint = fingerprint;
        return this;
    }

    public HostInfo setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }

    public HostInfo setAgentFolder(String agentFolder) {
        this.agentFolder = agentFolder;
        return this;
    }

    public enum OS_TYPE {
        WINDOWS,
        LINUX,
        UNKNOWN,
        AIX
    }
}
