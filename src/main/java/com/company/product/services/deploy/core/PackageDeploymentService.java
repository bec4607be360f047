/*
 * Defines the OS-independent deployment operations: product detection in two request forms,
 * package deploy and uninstall, key detect-or-inject, OS version detection and certificate
 * clearing. Every operation reports failure through the checked PackageDeploymentServiceException.
 * PackageDeploymentServiceImpl switches on the nested OS enum to pick a per-OS service.
 */
package com.company.product.services.deploy.core;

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

public interface PackageDeploymentService {

    /**
     * Nested enums in an interface are implicitly public and static, so callers write
     * PackageDeploymentService.OS.LINUX and the like.
     */
    enum OS {WINDOWS, LINUX, AIX}

    enum ENDPOINT_TYPE {SSH, CIFS}

    enum TARGET {TRANSPORTER, AWS_TRANSPORTER, PHYSICAL_TRANSPORTER, FULL_PRODUCT, NAS_PRODUCT, JOURNAL_SERVICE}

    /**
     * The two detect overloads are picked by the request's static type, so a bare null argument is
     * ambiguous and will not compile.
     */
    DetectProductResponse detect(DetectProductRequest request) throws PackageDeploymentServiceException;

    SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws PackageDeploymentServiceException;

    DeployPackageResponse deploy(DeployPackageRequest request) throws PackageDeploymentServiceException;

    void uninstall(UninstallPackageRequest request) throws PackageDeploymentServiceException;

    DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws PackageDeploymentServiceException;

    DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws PackageDeploymentServiceException;

    ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws PackageDeploymentServiceException;
}
