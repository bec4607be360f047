package com.company.product.services.deploy.core.model;

/**
 * A full product package for a Linux or AIX host. The kind picks the installer's mode; the other
 * values apply to a fresh install only, and a null port leaves the installer's default. Setters
 * return this so calls can be chained.
 */
public class FullProductPackageOptions extends TransporterPackageOptions {
    public enum KIND {ST, MT, TRANSPORTER}

    private KIND kind;
    /**
     * Only the ST kind creates a local repository; an empty path leaves the location to the
     * installer.
     */
    private boolean createLocalRepository;
    private String repositoryPath;
    private boolean autosendBundles;
    private Integer directorUiPort;
    private Integer transporterPort;
    /**
     * Used only when both ends of the range are set.
     */
    private Integer transporterDataTransferPortRangeStart;
    private Integer transporterDataTransferPortRangeEnd;

    public KIND getKind() {
        return kind;
    }

    public FullProductPackageOptions setKind(KIND kind) {
        this.kind = kind;
        return this;
    }

    public boolean isCreateLocalRepository() {
        return createLocalRepository;
    }

    public FullProductPackageOptions setCreateLocalRepository(boolean createLocalRepository) {
        this.createLocalRepository = createLocalRepository;
        return this;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public FullProductPackageOptions setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
        return this;
    }

    public boolean isAutosendBundles() {
        return autosendBundles;
    }

    public FullProductPackageOptions setAutosendBundles(boolean autosendBundles) {
        this.autosendBundles = autosendBundles;
        return this;
    }

    public Integer getDirectorUiPort() {
        return directorUiPort;
    }

    public FullProductPackageOptions setDirectorUiPort(Integer directorUiPort) {
        this.directorUiPort = directorUiPort;
        return this;
    }

    public Integer getTransporterPort() {
        return transporterPort;
    }

    public FullProductPackageOptions setTransporterPort(Integer transporterPort) {
        this.transporterPort = transporterPort;
        return this;
    }

    public Integer getTransporterDataTransferPortRangeStart() {
        return transporterDataTransferPortRangeStart;
    }

    public FullProductPackageOptions setTransporterDataTransferPortRangeStart(Integer transporterDataTransferPortRangeStart) {
        this.transporterDataTransferPortRangeStart = transporterDataTransferPortRangeStart;
        return this;
    }

    public Integer getTransporterDataTransferPortRangeEnd() {
        return transporterDataTransferPortRangeEnd;
    }

    public FullProductPackageOptions setTransporterDataTransferPortRangeEnd(Integer transporterDataTransferPortRangeEnd) {
        this.transporterDataTransferPortRangeEnd = transporterDataTransferPortRangeEnd;
        return this;
    }
}
