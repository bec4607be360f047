package com.company.product.services.deploy.linux;

import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.ClearCertificateResponse;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.DetectProductRequest;
import com.company.product.services.deploy.core.call.DetectProductResponse;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;

/**
 * Per-OS deployment operations for Linux endpoints over SSH, matching the operations of
 * PackageDeploymentService but throwing LinuxDeploymentServiceException. The dispatcher wraps those
 * failures, so they reach its callers as the cause of a PackageDeploymentServiceException.
 */
public interface LinuxDeploymentService {
    DeployPackageResponse deploy(DeployPackageRequest request) throws LinuxDeploymentServiceException;

    /**
     * The two detect overloads are picked at compile time by request type, not by content.
     */
    DetectProductResponse detect(DetectProductRequest request) throws LinuxDeploymentServiceException;

    SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws LinuxDeploymentServiceException;

    void uninstall(UninstallPackageRequest request) throws LinuxDeploymentServiceException;

    DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws LinuxDeploymentServiceException;

    DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws LinuxDeploymentServiceException;

    ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws LinuxDeploymentServiceException;
}
