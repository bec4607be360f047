package com.company.product.services.deploy.core.call;

/**
 * Who asks for the operation. The company name is handed to the Windows install runner.
 */
public class RequesterInfo {
    private String company;

    public String getCompany() {
        return company;
    }

    public RequesterInfo setCompany(String company) {
        this.company = company;
        return this;
    }
}
