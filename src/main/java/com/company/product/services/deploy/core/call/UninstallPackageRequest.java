package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.model.PackageOptions;

/**
 * The endpoint is read through getEndpoint(). SSH hosts run uninstallScripts; Windows hosts use
 * the options instead. The progress listener must be set before the request is used. Setters
 * return this so calls can be chained.
 */
public class UninstallPackageRequest {
    private EndpointInfo endpoint;
    private PackageOptions options;
    private ProgressListener progressListener;
    /**
     * Remote commands run one after another; empty until set, never null.
     */
    private String[] uninstallScripts = new String[0];
    /**
     * When true, a failing script is logged and the next one still runs.
     */
    private boolean ignoreErrors;

    public EndpointInfo getEndpoint() {
        return endpoint;
    }

    public UninstallPackageRequest setEndpoint(EndpointInfo endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public PackageOptions getOptions() {
        return options;
    }

    public UninstallPackageRequest setOptions(PackageOptions options) {
        this.options = options;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public UninstallPackageRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public String[] getUninstallScripts() {
        return uninstallScripts;
    }

    /**
     * null is stored as an empty list of scripts.
     */
    public UninstallPackageRequest setUninstallScripts(String... uninstallScripts) {
        this.uninstallScripts = uninstallScripts == null ? new String[0] : uninstallScripts;
        return this;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public UninstallPackageRequest setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
        return this;
    }
}
