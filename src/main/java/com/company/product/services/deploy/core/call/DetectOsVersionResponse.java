/*
 * Holds the outcome of an OS version detection, an exit code plus OS name, version and type, all
 * filled by the constructor and changeable later through setters that return this.
 */
package com.company.product.services.deploy.core.call;

public class DetectOsVersionResponse {
    private int exitCode;
    private String osName;
    private String osType;
    private String osVersion;

    /**
     * The parameters run name, version, type while the fields are assigned name, type, version; a
     * caller must pass version before type, or the two strings end up under each other's getter.
     */
    public DetectOsVersionResponse(int exitCode, String osName, String osVersion, String osType) {
        this.exitCode = exitCode;
        this.osName = osName;
        this.osType = osType;
        this.osVersion = osVersion;
    }

    public int getExitCode() {
        return exitCode;
    }

    public DetectOsVersionResponse setExitCode(int exitCode) {
        this.exitCode = exitCode;
        return this;
    }

    public String getOsName() {
        return osName;
    }

    public DetectOsVersionResponse setOsName(String osName) {
        this.osName = osName;
        return this;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public DetectOsVersionResponse setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public String getOsType() {
        return osType;
    }

    public DetectOsVersionResponse setOsType(String osType) {
        this.osType = osType;
        return this;
    }
}
