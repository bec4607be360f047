/*
 * Reports what a product detection found on a host as four separate yes/no flags and a transporter
 * version string. There is no constructor with arguments, so a new instance reads as nothing found
 * and no version until the chainable setters fill it in.
 */
package com.company.product.services.deploy.core.call;

public class SimpleDetectProductResponse {
    private boolean installed;
    /**
     * Kept apart from transporterFolderExists, so a response can say the folder exists while the
     * transporter is not installed, or the reverse; nothing here ties the two flags together.
     */
    private boolean transporterInstalled;
    private boolean transporterFolderExists;
    private boolean directorInstalled;
    /**
     * Null until set, and nothing couples it to transporterInstalled, so a caller must not assume
     * a version is present when that flag is true.
     */
    private String transporterVersion;

    public boolean isInstalled() {
        return installed;
    }

    public SimpleDetectProductResponse setInstalled(boolean installed) {
        this.installed = installed;
        return this;
    }

    public boolean isTransporterInstalled() {
        return transporterInstalled;
    }

    public SimpleDetectProductResponse setTransporterInstalled(boolean transporterInstalled) {
        this.transporterInstalled = transporterInstalled;
        return this;
    }

    public boolean isTransporterFolderExists() {
        return transporterFolderExists;
    }

    public SimpleDetectProductResponse setTransporterFolderExists(boolean transporterFolderExists) {
        this.transporterFolderExists = transporterFolderExists;
        return this;
    }

    public boolean isDirectorInstalled() {
        return directorInstalled;
    }

    public SimpleDetectProductResponse setDirectorInstalled(boolean directorInstalled) {
        this.directorInstalled = directorInstalled;
        return this;
    }

    public String getTransporterVersion() {
        return transporterVersion;
    }

    public SimpleDetectProductResponse setTransporterVersion(String transporterVersion) {
        this.transporterVersion = transporterVersion;
        return this;
    }
}
