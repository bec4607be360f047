/*
 * Declares the AIX counterpart of PackageDeploymentService: the same seven operations with the
 * same request and response types, except that failures are reported as
 * AixDeploymentServiceException. PackageDeploymentServiceImpl builds AixDeploymentServiceImpl for
 * endpoints whose OS is AIX and calls the matching method here. That caller's catch turns any
 * AixDeploymentServiceException into the cause of a PackageDeploymentServiceException.
 */
package com.company.product.services.deploy.aix;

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

public interface AixDeploymentService {
    DeployPackageResponse deploy(DeployPackageRequest request) throws AixDeploymentServiceException;

    DetectProductResponse detect(DetectProductRequest request) throws AixDeploymentServiceException;

    /**
     * Overload of detect chosen when the argument's static type is SimpleDetectProductRequest.
     */
    SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws AixDeploymentServiceException;

    /**
     * Returns nothing, so completing without an exception is the only sign of success.
     */
    void uninstall(UninstallPackageRequest request) throws AixDeploymentServiceException;

    DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws AixDeploymentServiceException;

    DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws AixDeploymentServiceException;

    ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws AixDeploymentServiceException;
}
