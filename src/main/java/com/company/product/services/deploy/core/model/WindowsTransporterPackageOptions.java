package com.company.product.services.deploy.core.model;

import java.util.List;

/**
 * A transporter package for a Windows host: a zip or 7z archive unpacked onto the host. Most
 * values fill the generated install scripts and registry entries. Setters return this so calls
 * can be chained.
 */
public class WindowsTransporterPackageOptions extends TransporterPackageOptions {
    /**
     * Short company name, handed to the install runner.
     */
    private String company;
    /**
     * Full company name, written into the install script.
     */
    private String companyFull;
    private String productUuid;
    private String productInstallTypeUuid;
    private String version;
    private String supportEmail;
    private String websiteUrl;
    /**
     * Data transfer port range opened in the firewall beside the transporter port.
     */
    private int dataPortRangeStart;
    private int dataPortRangeEnd;
    /**
     * Skips installing the Visual C++ runtime.
     */
    private boolean skipVcRedist;
    /**
     * Top-level archive folders that are not uploaded; null or empty uploads everything.
     */
    private List<String> excludedFolders;

    public String getCompany() {
        return company;
    }

    public WindowsTransporterPackageOptions setCompany(String company) {
        this.company = company;
        return this;
    }

    public String getCompanyFull() {
        return companyFull;
    }

    public WindowsTransporterPackageOptions setCompanyFull(String companyFull) {
        this.companyFull = companyFull;
        return this;
    }

    public String getProductUuid() {
        return productUuid;
    }

    public WindowsTransporterPackageOptions setProductUuid(String productUuid) {
        this.productUuid = productUuid;
        return this;
    }

    public String getProductInstallTypeUuid() {
        return productInstallTypeUuid;
    }

    public WindowsTransporterPackageOptions setProductInstallTypeUuid(String productInstallTypeUuid) {
        this.productInstallTypeUuid = productInstallTypeUuid;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public WindowsTransporterPackageOptions setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public WindowsTransporterPackageOptions setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
        return this;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public WindowsTransporterPackageOptions setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
        return this;
    }

    public int getDataPortRangeStart() {
        return dataPortRangeStart;
    }

    public WindowsTransporterPackageOptions setDataPortRangeStart(int dataPortRangeStart) {
        this.dataPortRangeStart = dataPortRangeStart;
        return this;
    }

    public int getDataPortRangeEnd() {
        return dataPortRangeEnd;
    }

    public WindowsTransporterPackageOptions setDataPortRangeEnd(int dataPortRangeEnd) {
        this.dataPortRangeEnd = dataPortRangeEnd;
        return this;
    }

    public boolean isSkipVcRedist() {
        return skipVcRedist;
    }

    public WindowsTransporterPackageOptions setSkipVcRedist(boolean skipVcRedist) {
        this.skipVcRedist = skipVcRedist;
        return this;
    }

    public List<String> getExcludedFolders() {
        return excludedFolders;
    }

    public WindowsTransporterPackageOptions setExcludedFolders(List<String> excludedFolders) {
        this.excludedFolders = excludedFolders;
        return this;
    }
}
