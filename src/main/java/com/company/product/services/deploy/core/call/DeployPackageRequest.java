/*
 * Carries the settings for one package deployment as a mutable bean whose setters each return the
 * same instance, so calls chain as in new DeployPackageRequest().setTarget(t).setForce(true). No
 * setter checks its argument, so nulls and any mix of flags are stored as given and left to
 * whatever reads the request. Unset reference fields stay null, the two folders start at fixed
 * paths and elevateInstallerRights starts true.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.model.PackageOptions;

/**
 * HiddenField is suppressed because every setter parameter has its field's name; the this. prefix
 * in each setter is what sends the value to the field rather than back to the parameter.
 */
@SuppressWarnings("checkstyle:HiddenField")
public class DeployPackageRequest {
    private EndpointInfo endpointInfo;

    private boolean force;

    private PackageOptions options;
    private ProgressListener progressListener;

    private boolean update;
    private boolean repair;
    private boolean elevateInstallerRights;

    /**
     * Stays null until setTarget is called, since nothing here supplies a default target.
     */
    private PackageDeploymentService.TARGET target;

    /**
     * Used as written when setTargetFolder is never called; a later setTargetFolder(null) replaces
     * it with null and does not bring this path back.
     */
    private String targetFolder = "/opt/vendorapp";
    private String tempFolder = "/tmp";
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    /**
     * Elevation is the only flag that starts true; force, update and repair keep Java's default of
     * false until their setters run.
     */
    public DeployPackageRequest() {
        elevateInstallerRights = true;
    }

    public String getTempFolder() {
        return tempFolder;
    }

    public DeployPackageRequest setTempFolder(String tempFolder) {
        this.tempFolder = tempFolder;
        return this;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public DeployPackageRequest setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
        return this;
    }

    public boolean isUpdate() {
        return update;
    }

    public DeployPackageRequest setUpdate(boolean update) {
        this.update = update;
        return this;
    }

    public boolean isRepair() {
        return repair;
    }

    public DeployPackageRequest setRepair(boolean repair) {
        this.repair = repair;
        return this;
    }

    public PackageDeploymentService.TARGET getTarget() {
        return target;
    }

    public DeployPackageRequest setTarget(PackageDeploymentService.TARGET target) {
        this.target = target;
        return this;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public DeployPackageRequest setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
        return this;
    }

    public boolean isForce() {
        return force;
    }

    public DeployPackageRequest setForce(boolean force) {
        this.force = force;
        return this;
    }

    public PackageOptions getOptions() {
        return options;
    }

    public DeployPackageRequest setOptions(PackageOptions options) {
        this.options = options;
        return this;
    }

    public ProgressListener getProgressListener() { return progressListener; }

    public DeployPackageRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public boolean isElevateInstallerRights() {
        return elevateInstallerRights;
    }

    public DeployPackageRequest setElevateInstallerRights(boolean elevateInstallerRights) {
        this.elevateInstallerRights = elevateInstallerRights;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public DeployPackageRequest setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }

}
