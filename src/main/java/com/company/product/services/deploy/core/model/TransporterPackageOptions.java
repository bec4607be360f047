package com.company.product.services.deploy.core.model;

/**
 * A transporter package for a Linux or AIX host. Setters return this so calls can be chained.
 */
public class TransporterPackageOptions extends PackageOptions {
    /**
     * The port the transporter listens on; passed to the installer of a fresh install.
     */
    private int port;
    private String productName;
    /**
     * On an update, whether a new key is written into bhsvc.id after a successful deploy. Fresh
     * installs do not consult it.
     */
    private boolean injectKey;

    public int getPort() {
        return port;
    }

    public TransporterPackageOptions setPort(int port) {
        this.port = port;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    public TransporterPackageOptions setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public boolean isInjectKey() {
        return injectKey;
    }

    public TransporterPackageOptions setInjectKey(boolean injectKey) {
        this.injectKey = injectKey;
        return this;
    }
}
