package com.company.product.services.deploy.windows;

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
 * Per-OS deployment operations for Windows endpoints over SMB, matching the operations of
 * PackageDeploymentService but throwing WindowsDeploymentServiceException. There is no
 * clearCertificate: the dispatcher refuses it for Windows as unsupported.
 */
public interface WindowsDeploymentService {
    DeployPackageResponse deploy(DeployPackageRequest request) throws WindowsDeploymentServiceException;

    /**
     * The two detect overloads are picked at compile time by request type, not by content.
     */
    DetectProductResponse detect(DetectProductRequest request) throws WindowsDeploymentServiceException;

    SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws WindowsDeploymentServiceException;

    void uninstall(UninstallPackageRequest request) throws WindowsDeploymentServiceException;

    DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws WindowsDeploymentServiceException;

    DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws WindowsDeploymentServiceException;
}
