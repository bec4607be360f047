package com.company.product.services.deploy.core.model;

import java.io.File;

/**
 * An extra installer shipped with the package and run on the host beside it. Setters return this
 * so calls can be chained.
 */
public class Dependency {
    private File file;
    /**
     * When true, a failing dependency installer does not fail the deployment.
     */
    private boolean optional;
    /**
     * Exit codes that count as success; null means only 0.
     */
    private int[] successOn;

    public File getFile() {
        return file;
    }

    public Dependency setFile(File file) {
        this.file = file;
        return this;
    }

    public boolean isOptional() {
        return optional;
    }

    public Dependency setOptional(boolean optional) {
        this.optional = optional;
        return this;
    }

    public int[] getSuccessOn() {
        return successOn;
    }

    public Dependency setSuccessOn(int... successOn) {
        this.successOn = successOn;
        return this;
    }
}
