/*
 * Routes each deployment operation to a Windows, Linux or AIX service, chosen by the OS on the
 * request's endpoint. Every method follows the same path: read the OS, build a new per-OS service
 * from the two loggers given to the constructor, delegate the request and return the result. The
 * loggers are the only fields, so this class carries no other state between calls. Any Throwable
 * raised along the way, including the one thrown for an OS without a case, becomes the cause of a
 * PackageDeploymentServiceException.
 */
package com.company.product.services.deploy.core;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.deploy.aix.AixDeploymentService;
import com.company.product.services.deploy.aix.AixDeploymentServiceImpl;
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
import com.company.product.services.deploy.linux.LinuxDeploymentService;
import com.company.product.services.deploy.linux.LinuxDeploymentServiceImpl;
import com.company.product.services.deploy.windows.WindowsDeploymentService;
import com.company.product.services.deploy.windows.WindowsDeploymentServiceImpl;

import org.slf4j.Logger;

public class PackageDeploymentServiceImpl implements PackageDeploymentService {

    /**
     * Both are passed unchanged to each per-OS service built below and are not otherwise used in
     * this class.
     */
    private Logger logger;
    private Logger loggerDump;

    /**
     * No checks: null loggers are passed on to the delegates as they are.
     */
    public PackageDeploymentServiceImpl(Logger logger, Logger loggerDump) {
        this.logger = logger;
        this.loggerDump = loggerDump;
    }

    @Override
    public DetectProductResponse detect(DetectProductRequest request) throws PackageDeploymentServiceException {
        try {

            // This overload reads the OS from getEndpointInfo(); a null OS makes the switch throw
            // NullPointerException, which the catch below wraps like any other failure.
            OS os = request.getEndpointInfo()
                .getOs();
            DetectProductResponse response;

            // All three OS values have a case, so the default arm is reached only if OS gains a
            // value that is not listed here.
            switch (os) {
                case WINDOWS: {
                    // Each case builds its service from the same logger and loggerDump, so every
                    // OS path logs through the same pair.
                    WindowsDeploymentService windowsDeploymentService = new WindowsDeploymentServiceImpl(logger, loggerDump);
                    response = windowsDeploymentService.detect(request);
                    break;
                }
                case LINUX: {
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    response = linuxDeploymentService.detect(request);
                    break;
                }
                case AIX: {
                    // The AixDeploymentServiceException that AixDeploymentService declares ends up
                    // as the cause of a PackageDeploymentServiceException via the catch below.
                    AixDeploymentService aixDeploymentService = new AixDeploymentServiceImpl(logger, loggerDump);
                    response = aixDeploymentService.detect(request);
                    break;
                }
                default:
                    // Thrown inside the try, so this exception is caught and wrapped too and never
                    // escapes on its own.
                    throw new FeatureNotSupportedException("unsupported OS: " + os);
            }
            return response;
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws PackageDeploymentServiceException {
        try {

            // This overload reads the OS from getEndpoint() rather than getEndpointInfo(); the
            // accessor depends on the request type, as in uninstall.
            OS os = request.getEndpoint()
                .getOs();
            SimpleDetectProductResponse response;

            switch (os) {
                case WINDOWS: {
                    WindowsDeploymentService windowsDeploymentService = new WindowsDeploymentServiceImpl(logger, loggerDump);
                    // The static type SimpleDetectProductRequest selects each delegate's matching
                    // detect overload.
                    response = windowsDeploymentService.detect(request);
                    break;
                }
                case LINUX: {
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    response = linuxDeploymentService.detect(request);
                    break;
                }
                case AIX: {
                    AixDeploymentService aixDeploymentService = new AixDeploymentServiceImpl(logger, loggerDump);
                    response = aixDeploymentService.detect(request);
                    break;
                }
                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + os);
            }
            return response;
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public DeployPackageResponse deploy(DeployPackageRequest request) throws PackageDeploymentServiceException {
        try {

            // Same dispatch as detect; the chosen service's response is returned as is.
            OS os = request.getEndpointInfo()
                .getOs();
            DeployPackageResponse response;
            switch (os) {
                case WINDOWS: {
                    WindowsDeploymentService windowsDeploymentService = new WindowsDeploymentServiceImpl(logger, loggerDump);
                    response = windowsDeploymentService.deploy(request);
                    break;
                }
                case LINUX: {
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    response = linuxDeploymentService.deploy(request);
                    break;
                }
                case AIX: {
                    AixDeploymentService aixDeploymentService = new AixDeploymentServiceImpl(logger, loggerDump);
                    response = aixDeploymentService.deploy(request);
                    break;
                }
                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + os);
            }
            return response;
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public void uninstall(UninstallPackageRequest request) throws PackageDeploymentServiceException {
        try {

            // uninstall returns nothing, so success is only the absence of an exception, and an OS
            // without a case arrives wrapped like any delegate failure.
            OS os = request.getEndpoint()
                .getOs();
            switch (os) {
                case WINDOWS: {
                    WindowsDeploymentService windowsDeploymentService = new WindowsDeploymentServiceImpl(logger, loggerDump);
                    windowsDeploymentService.uninstall(request);
                    break;
                }
                case LINUX: {
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    linuxDeploymentService.uninstall(request);
                    break;
                }
                case AIX: {
                    AixDeploymentService aixDeploymentService = new AixDeploymentServiceImpl(logger, loggerDump);
                    aixDeploymentService.uninstall(request);
                    break;
                }
                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + os);
            }
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws PackageDeploymentServiceException {
        try {
            DetectOrInjectKeyResponse response;
            // WINDOWS stores the result and breaks, while LINUX and AIX return from inside their
            // cases; the result is the same, and failures still pass through the catch.
            switch (request.getEndpointInfo()
                .getOs()) {
                case WINDOWS: {
                    WindowsDeploymentService windowsDeploymentService = new WindowsDeploymentServiceImpl(logger, loggerDump);
                    response = windowsDeploymentService.detectOrInjectKey(request);
                    break;
                }
                case LINUX: {
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    return linuxDeploymentService.detectOrInjectKey(request);
                }
                case AIX: {
                    AixDeploymentService aixDeploymentService = new AixDeploymentServiceImpl(logger, loggerDump);
                    return aixDeploymentService.detectOrInjectKey(request);
                }
                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + request.getEndpointInfo()
                        .getOs());
            }
            return response;
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws PackageDeploymentServiceException {
        try {
            DetectOsVersionResponse response;
            // Same shape as detectOrInjectKey: the early returns for LINUX and AIX skip the shared
            // return below.
            switch (request.getEndpointInfo()
                .getOs()) {
                case WINDOWS: {
                    WindowsDeploymentService windowsDeploymentService = new WindowsDeploymentServiceImpl(logger, loggerDump);
                    response = windowsDeploymentService.detectOsVersion(request);
                    break;
                }
                case LINUX: {
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    return linuxDeploymentService.detectOsVersion(request);
                }
                case AIX: {
                    AixDeploymentService aixDeploymentService = new AixDeploymentServiceImpl(logger, loggerDump);
                    return aixDeploymentService.detectOsVersion(request);
                }
                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + request.getEndpointInfo()
                        .getOs());
            }
            return response;
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws PackageDeploymentServiceException {
        try {
            ClearCertificateResponse response;
            // No WINDOWS case: for example, an OS.WINDOWS endpoint gives a
            // PackageDeploymentServiceException whose cause is a FeatureNotSupportedException with
            // the message unsupported OS: WINDOWS.
            switch (request.getEndpointInfo()
                .getOs()) {
                case LINUX: {
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    response = linuxDeploymentService.clearCertificate(request);
                    break;
                }
                case AIX: {
                    AixDeploymentService aixDeploymentService = new AixDeploymentServiceImpl(logger, loggerDump);
                    return aixDeploymentService.clearCertificate(request);
                }
                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + request.getEndpointInfo()
                        .getOs());
            }
            return response;
        } catch (Throwable t) {
            // Callers can tell an unsupported OS from a delegate failure only by inspecting the
            // cause, because both are wrapped the same way.
            throw new PackageDeploymentServiceException(t);
        }
    }
}
