package com.company.product.services.deploy.windows.runner.call;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * One script for the install runner to run. Setters return this so calls can be chained.
 */
public class RunScriptRequest {
    private final String company;
    private HostInfo hostInfo;
    /**
     * Shown in the runner service's display name; the company is shown when it is null.
     */
    private String productName;
    /**
     * The Windows path of the .bat to run, e.g. C:\nkv_temp\detectOsVersion.bat.
     */
    private String scriptName;
    /**
     * The runner's folder as an smb:// URL, the one given to uploadInstallRunner.
     */
    private String targetPath;
    /**
     * In milliseconds.
     */
    private int timeout;

    public RunScriptRequest(String company) {
        this.company = company;
    }

    public String getCompany() {
        return company;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public RunScriptRequest setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    public RunScriptRequest setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public String getScriptName() {
        return scriptName;
    }

    public RunScriptRequest setScriptName(String scriptName) {
        this.scriptName = scriptName;
        return this;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public RunScriptRequest setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public RunScriptRequest setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }
}
