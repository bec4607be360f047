package com.company.product.services.deploy.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The package to deploy. Subclasses add what their target's installer needs. Setters return this
 * so calls can be chained; these two return PackageOptions, so a subclass's own setters come first
 * in a chain.
 */
public class PackageOptions {
    private File packageFile;
    /**
     * Never null: empty until set, and a null list is stored as an empty one.
     */
    private List<Dependency> dependencies = new ArrayList<>();

    public File getPackageFile() {
        return packageFile;
    }

    public PackageOptions setPackageFile(File packageFile) {
        this.packageFile = packageFile;
        return this;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public PackageOptions setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies == null ? new ArrayList<>() : dependencies;
        return this;
    }
}
