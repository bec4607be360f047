/*
 * Holds the parsed result of the host's detection script as a plain mutable record. Each setter
 * stores its argument without checks, and no field is computed from another. So derived pairs such
 * as systemFingerprint and remoteHostType, or version and build, agree only if whoever fills the
 * record sets both. Boxed types let an unreported value stay null, so callers must check before
 * unboxing.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.constants.RemoteDeployConstants;

/**
 * What the detection script reported about the host, one field per key=value line of its output.
 * A field stays null (false for targetSupported) when the script did not report it. Setters
 * return this so calls can be chained.
 */
public class DetectionInfo {
    /**
     * The raw "system" line, from which remoteHostType is derived.
     */
    private String systemFingerprint;
    private RemoteDeployConstants.REMOTE_HOST_TYPE remoteHostType;
    /**
     * A primitive, so a host for which the script printed nothing reads the same as one reported
     * unsupported.
     */
    private boolean targetSupported;
    /**
     * Upload and install paths are stored exactly as printed; this class does not normalise or
     * check them.
     */
    private String uploadPath;
    private String installPath;
    /**
     * Four-part version, for example 10.2.0.123; build is its last part.
     */
    private String version;
    private String build;
    /**
     * Remote commands that uninstall the installed product, in the order to run them.
     */
    private String[] uninstallScripts;
    private String[] requiredAddons;
    /**
     * Null until set; no default product type is chosen.
     */
    private RemoteDeployConstants.INSTALLED_PRODUCT_TYPE installedProductType;
    /**
     * Integer rather than int, so an unreported port stays null; unboxing it into an int then
     * throws NullPointerException.
     */
    private Integer transporterPort;
    private Integer directorPort;
    /**
     * The range is stored as reported: nothing here requires start to be at most end, or both ends
     * to be present together.
     */
    private Integer transporterPortRangeStart;
    private Integer transporterPortRangeEnd;
    private String repositoryPath;
    /**
     * Boolean, not boolean: null means unreported, and using it directly in an if statement throws
     * NullPointerException.
     */
    private Boolean repositoryCreate;
    private Boolean autosendBundles;
    /**
     * Maintenance end date, the number the script prints, kept as is.
     */
    private Long maintenanceEndDate;
    /**
     * Kept as text; no UUID format is checked.
     */
    private String licenseUuid;

    public String getSystemFingerprint() {
        return systemFingerprint;
    }

    public DetectionInfo setSystemFingerprint(String systemFingerprint) {
        this.systemFingerprint = systemFingerprint;
        return this;
    }

    /**
     * Null until setRemoteHostType runs; this class does not fill it in from systemFingerprint.
     */
    public RemoteDeployConstants.REMOTE_HOST_TYPE getRemoteHostType() {
        return remoteHostType;
    }

    public DetectionInfo setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE remoteHostType) {
        this.remoteHostType = remoteHostType;
        return this;
    }

    public boolean isTargetSupported() {
        return targetSupported;
    }

    public DetectionInfo setTargetSupported(boolean targetSupported) {
        this.targetSupported = targetSupported;
        return this;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public DetectionInfo setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
        return this;
    }

    public String getInstallPath() {
        return installPath;
    }

    public DetectionInfo setInstallPath(String installPath) {
        this.installPath = installPath;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public DetectionInfo setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getBuild() {
        return build;
    }

    public DetectionInfo setBuild(String build) {
        this.build = build;
        return this;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this object too.
     */
    public String[] getUninstallScripts() {
        return uninstallScripts;
    }

    /**
     * Keeps the caller's array, not a copy; later edits by the caller show through here.
     */
    public DetectionInfo setUninstallScripts(String[] uninstallScripts) {
        this.uninstallScripts = uninstallScripts;
        return this;
    }

    /**
     * Shares its array with the caller, as getUninstallScripts does.
     */
    public String[] getRequiredAddons() {
        return requiredAddons;
    }

    public DetectionInfo setRequiredAddons(String[] requiredAddons) {
        this.requiredAddons = requiredAddons;
        return this;
    }

    public RemoteDeployConstants.INSTALLED_PRODUCT_TYPE getInstalledProductType() {
        return installedProductType;
    }

    public DetectionInfo setInstalledProductType(RemoteDeployConstants.INSTALLED_PRODUCT_TYPE installedProductType) {
        this.installedProductType = installedProductType;
        return this;
    }

    /**
     * Returns the boxed value; compare two ports with equals, not ==, since values above the small
     * Integer cache range are distinct objects.
     */
    public Integer getTransporterPort() {
        return transporterPort;
    }

    public DetectionInfo setTransporterPort(Integer transporterPort) {
        this.transporterPort = transporterPort;
        return this;
    }

    public Integer getDirectorPort() {
        return directorPort;
    }

    public DetectionInfo setDirectorPort(Integer directorPort) {
        this.directorPort = directorPort;
        return this;
    }

    public Integer getTransporterPortRangeStart() {
        return transporterPortRangeStart;
    }

    public DetectionInfo setTransporterPortRangeStart(Integer transporterPortRangeStart) {
        this.transporterPortRangeStart = transporterPortRangeStart;
        return this;
    }

    public Integer getTransporterPortRangeEnd() {
        return transporterPortRangeEnd;
    }

    public DetectionInfo setTransporterPortRangeEnd(Integer transporterPortRangeEnd) {
        this.transporterPortRangeEnd = transporterPortRangeEnd;
        return this;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public DetectionInfo setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
        return this;
    }

    public Boolean getRepositoryCreate() {
        return repositoryCreate;
    }

    public DetectionInfo setRepositoryCreate(Boolean repositoryCreate) {
        this.repositoryCreate = repositoryCreate;
        return this;
    }

    public Boolean getAutosendBundles() {
        return autosendBundles;
    }

    public DetectionInfo setAutosendBundles(Boolean autosendBundles) {
        this.autosendBundles = autosendBundles;
        return this;
    }

    /**
     * May return null; assign to a long only after a null check.
     */
    public Long getMaintenanceEndDate() {
        return maintenanceEndDate;
    }

    public DetectionInfo setMaintenanceEndDate(Long maintenanceEndDate) {
        this.maintenanceEndDate = maintenanceEndDate;
        return this;
    }

    public String getLicenseUuid() {
        return licenseUuid;
    }

    public DetectionInfo setLicenseUuid(String licenseUuid) {
        this.licenseUuid = licenseUuid;
        return this;
    }
}
