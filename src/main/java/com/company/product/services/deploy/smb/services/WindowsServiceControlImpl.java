package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.ManageServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.StopServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.session.SmbSessionWrapper;
import com.hierynomus.smbj.share.PipeShare;
import com.rapid7.client.dcerpc.Interface;
import com.rapid7.client.dcerpc.RPCException;
import com.rapid7.client.dcerpc.msvcctl.ServiceControlManagerService;
import com.rapid7.client.dcerpc.msvcctl.dto.IServiceStatusInfo;
import com.rapid7.client.dcerpc.msvcctl.dto.ServiceHandle;
import com.rapid7.client.dcerpc.msvcctl.dto.ServiceManagerHandle;
import com.rapid7.client.dcerpc.msvcctl.dto.enums.ServiceStatusType;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransport;
import com.rapid7.client.dcerpc.transport.exceptions.RPCFaultException;
import com.rapid7.helper.smbj.share.NamedPipe;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Speaks DCE/RPC svcctl (MS-SCMR) over the host's IPC$ share. Every call opens its own SMB session,
 * binds the svcctl pipe, opens the service control manager and closes all of it before returning.
 * Transport failures, RPC faults and error codes other than those handled below surface as
 * WindowsServiceControlException carrying the cause.
 */
public class WindowsServiceControlImpl implements WindowsServiceControl {

    private static final String SVCCTL_PIPE = "svcctl";

    // Win32 error codes (MS-ERREF 2.2) returned by the service control manager.
    private static final int ERROR_BAD_EXE_FORMAT = 193;
    private static final int ERROR_SERVICE_ALREADY_RUNNING = 0x420;
    private static final int ERROR_SERVICE_DOES_NOT_EXIST = 0x424;
    private static final int ERROR_SERVICE_CANNOT_ACCEPT_CTRL = 0x425;
    private static final int ERROR_SERVICE_NOT_ACTIVE = 0x426;
    private static final int ERROR_SERVICE_MARKED_FOR_DELETE = 0x430;

    // Arguments of RCreateServiceW (MS-SCMR 2.2.11, 2.2.15, 3.1.4.12).
    private static final int SERVICE_ALL_ACCESS = 0x000F01FF;
    private static final int SERVICE_WIN32_OWN_PROCESS = 0x00000010;
    private static final int SERVICE_DEMAND_START = 0x00000003;
    private static final int SERVICE_ERROR_NORMAL = 0x00000001;

    private static final int DEFAULT_POLL_INTERVAL_MILLIS = 1_000;
    /**
     * Used by deleteService with requireAbsent when the request leaves maxWaitMillis null.
     */
    private static final int DEFAULT_DELETE_WAIT_MILLIS = 60_000;
    private static final int STOP_WAIT_MILLIS = 60_000;

    private final Logger logger;
    private final Logger loggerDump;

    /**
     * logger gets the warnings, loggerDump a line for each service control call.
     */
    public WindowsServiceControlImpl(Logger logger, Logger loggerDump) {
        this.logger = logger;
        this.loggerDump = loggerDump;
    }

    @Override
    public QueryServiceStatusResponse queryServiceStatus(QueryServiceStatusRequest request)
            throws WindowsServiceControlException {
        return withServiceManager(request, "query", (scm, manager) -> {
            ServiceHandle service = openService(scm, manager, request.getName());
            if (service == null) {
                loggerDump.info(describe(request) + " is not installed");
                return new QueryServiceStatusResponse();
            }
            try {
                IServiceStatusInfo status = scm.queryService(service);
                loggerDump.info(describe(request) + ": " + status.getCurrentState()
                        + ", win32ExitCode " + status.getWin32ExitCode()
                        + ", serviceSpecificExitCode " + status.getServiceSpecificExitCode());
                return new QueryServiceStatusResponse()
                        .setInstalled(true)
                        .setRunning(status.getCurrentState() == ServiceStatusType.SERVICE_RUNNING)
                        .setStopped(status.getCurrentState() == ServiceStatusType.SERVICE_STOPPED)
                        .setWin32ExitCode(status.getWin32ExitCode())
                        .setServiceSpecificExitCode(status.getServiceSpecificExitCode());
            } finally {
                closeService(scm, service, request);
            }
        });
    }

    @Override
    public void startService(StartServiceRequest request) throws WindowsServiceControlException {
        withServiceManager(request, "start", (scm, manager) -> {
            ServiceHandle service = requireService(scm, manager, request);
            try {
                scm.startService(service);
                loggerDump.info(describe(request) + " started");
            } catch (RPCException e) {
                if (e.getReturnValue() == ERROR_SERVICE_ALREADY_RUNNING) {
                    loggerDump.info(describe(request) + " is already running");
                    return null;
                }
                if (e.getReturnValue() == ERROR_BAD_EXE_FORMAT) {
                    throw new IncompatibleServiceBinaryException(describe(request)
                            + " cannot start: its binary is not a valid program for this host (" + e.getMessage() + ")");
                }
                throw e;
            } finally {
                closeService(scm, service, request);
            }
            return null;
        });
    }

    @Override
    public void stopService(StopServiceRequest request) throws WindowsServiceControlException {
        withServiceManager(request, "stop", (scm, manager) -> {
            ServiceHandle service = requireService(scm, manager, request);
            try {
                try {
                    scm.stopService(service);
                } catch (RPCException e) {
                    if (e.getReturnValue() == ERROR_SERVICE_NOT_ACTIVE) {
                        loggerDump.info(describe(request) + " is not running");
                        return null;
                    }
                    if (e.getReturnValue() != ERROR_SERVICE_CANNOT_ACCEPT_CTRL) {
                        throw e;
                    }
                    // Refused while a stop is already under way: wait for that one. Any other
                    // state (e.g. start pending) cannot be stopped now.
                    ServiceStatusType state = scm.queryService(service).getCurrentState();
                    if (state != ServiceStatusType.SERVICE_STOP_PENDING && state != ServiceStatusType.SERVICE_STOPPED) {
                        throw e;
                    }
                }
                long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(STOP_WAIT_MILLIS);
                for (;;) {
                    ServiceStatusType state = scm.queryService(service).getCurrentState();
                    if (state == ServiceStatusType.SERVICE_STOPPED) {
                        loggerDump.info(describe(request) + " stopped");
                        return null;
                    }
                    if (System.nanoTime() - deadline >= 0) {
                        throw new WindowsServiceControlException(describe(request) + " did not stop within "
                                + STOP_WAIT_MILLIS + " ms (state " + state + ")");
                    }
                    sleep(pollInterval(request), request);
                }
            } finally {
                closeService(scm, service, request);
            }
        });
    }

    @Override
    public void createService(CreateServiceRequest request) throws WindowsServiceControlException {
        withServiceManager(request, "create", (scm, manager) -> {
            String displayName = request.getDisplayName() != null ? request.getDisplayName() : request.getName();
            ServiceHandle service = scm.createService(manager, request.getName(), displayName,
                    request.getBinaryPathName());
            loggerDump.info(describe(request) + " created: " + request.getBinaryPathName());
            closeService(scm, service, request);
            return null;
        });
    }

    @Override
    public boolean deleteService(DeleteServiceRequest request) throws WindowsServiceControlException {
        return withServiceManager(request, "delete", (scm, manager) -> {
            ServiceHandle service = openService(scm, manager, request.getName());
            if (service == null) {
                if (request.isIgnoreIfNotPresent()) {
                    loggerDump.info(describe(request) + " is not installed, nothing to delete");
                    return false;
                }
                throw new WindowsServiceControlException(describe(request) + " does not exist");
            }
            try {
                ServiceStatusType state = scm.queryService(service).getCurrentState();
                if (state != ServiceStatusType.SERVICE_STOPPED) {
                    if (request.isRefuseIfRunning()) {
                        throw new ServiceRunningException(describe(request) + " is not stopped (state " + state
                                + "), so it is not deleted");
                    }
                    // A running service marked for deletion disappears only once it stops.
                    requestStop(scm, service, request);
                }
                markForDeletion(scm, service, request);
            } finally {
                closeService(scm, service, request);
            }
            if (request.isRequireAbsent()) {
                awaitAbsent(scm, manager, request);
            }
            return true;
        });
    }

    private void markForDeletion(ServiceControlManager scm, ServiceHandle service, DeleteServiceRequest request)
            throws IOException, WindowsServiceControlException {
        try {
            scm.deleteService(service);
            loggerDump.info(describe(request) + " marked for deletion");
        } catch (RPCException e) {
            if (e.getReturnValue() != ERROR_SERVICE_MARKED_FOR_DELETE) {
                throw e;
            }
            loggerDump.info(describe(request) + " was already marked for deletion");
        } catch (RPCFaultException e) {
            // The server answered with a fault, so the call was rejected, not lost.
            throw e;
        } catch (IOException e) {
            throw new ServiceDeleteNotConfirmedException(describe(request)
                    + ": the delete call was sent but its answer was lost", e);
        }
    }

    private void awaitAbsent(ServiceControlManager scm, ServiceManagerHandle manager, DeleteServiceRequest request)
            throws WindowsServiceControlException {
        // null means unset (the default applies); 0 checks once without waiting.
        int maxWaitMillis = request.getMaxWaitMillis() != null ? Math.max(0, request.getMaxWaitMillis())
                : DEFAULT_DELETE_WAIT_MILLIS;
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(maxWaitMillis);
        for (;;) {
            ServiceHandle service;
            try {
                service = openService(scm, manager, request.getName());
            } catch (IOException e) {
                throw new ServiceDeleteNotConfirmedException(describe(request)
                        + ": cannot check whether the service is gone", e);
            }
            if (service == null) {
                loggerDump.info(describe(request) + " is gone");
                return;
            }
            closeService(scm, service, request);
            if (System.nanoTime() - deadline >= 0) {
                throw new ServiceDeleteNotConfirmedException(describe(request) + " is still present "
                        + maxWaitMillis + " ms after it was marked for deletion");
            }
            sleep(pollInterval(request), request);
        }
    }

    /**
     * Best effort: a refusal is logged and the delete goes on.
     */
    private void requestStop(ServiceControlManager scm, ServiceHandle service, ManageServiceRequest request) {
        try {
            scm.stopService(service);
            loggerDump.info(describe(request) + " asked to stop before deletion");
        } catch (IOException e) {
            logger.warn(describe(request) + ": stop before deletion failed", e);
        }
    }

    private <T> T withServiceManager(ManageServiceRequest request, String action, ScmCall<T> call)
            throws WindowsServiceControlException {
        HostInfo hostInfo = request.getHostInfo();
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(hostInfo)) {
            PipeShare pipeShare = smbSessionWrapper.connectPipeShare();
            try {
                NamedPipe namedPipe = new NamedPipe(pipeShare.getTreeConnect().getSession(), pipeShare, SVCCTL_PIPE);
                try {
                    RPCTransport transport = new SMBTransport(namedPipe);
                    transport.bind(Interface.SVCCTL_V2_0, Interface.NDR_32BIT_V2);
                    ServiceControlManager scm = new ServiceControlManager(transport);
                    ServiceManagerHandle manager = scm.openServiceManagerHandle();
                    try {
                        return call.apply(scm, manager);
                    } finally {
                        try {
                            scm.closeServiceManagerHandle(manager);
                        } catch (Exception e) {
                            logger.warn("Cannot close the service control manager handle on " + hostInfo.getHost(), e);
                        }
                    }
                } finally {
                    namedPipe.close();
                }
            } finally {
                try {
                    pipeShare.close();
                } catch (Exception e) {
                    logger.warn("Cannot close the IPC$ share on " + hostInfo.getHost(), e);
                }
            }
        } catch (WindowsServiceControlException e) {
            throw e;
        } catch (Exception e) {
            throw new WindowsServiceControlException("Cannot " + action + " " + describe(request) + ": "
                    + (e.getMessage() != null ? e.getMessage() : e.getClass().getName()), e);
        }
    }

    /**
     * Null when the service does not exist.
     */
    private static ServiceHandle openService(ServiceControlManager scm, ServiceManagerHandle manager, String name)
            throws IOException {
        try {
            return scm.openServiceHandle(manager, name);
        } catch (RPCException e) {
            if (e.getReturnValue() == ERROR_SERVICE_DOES_NOT_EXIST) {
                return null;
            }
            throw e;
        }
    }

    private static ServiceHandle requireService(ServiceControlManager scm, ServiceManagerHandle manager,
                                                ManageServiceRequest request)
            throws IOException, WindowsServiceControlException {
        ServiceHandle service = openService(scm, manager, request.getName());
        if (service == null) {
            throw new WindowsServiceControlException(describe(request) + " does not exist");
        }
        return service;
    }

    private void closeService(ServiceControlManager scm, ServiceHandle service, ManageServiceRequest request) {
        try {
            scm.closeServiceHandle(service);
        } catch (Exception e) {
            logger.warn("Cannot close the handle of " + describe(request), e);
        }
    }

    private static int pollInterval(ManageServiceRequest request) {
        Integer pollIntervalMillis = request.getPollIntervalMillis();
        return pollIntervalMillis != null && pollIntervalMillis > 0 ? pollIntervalMillis : DEFAULT_POLL_INTERVAL_MILLIS;
    }

    private static void sleep(int millis, ManageServiceRequest request) throws WindowsServiceControlException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new WindowsServiceControlException("Interrupted while waiting for " + describe(request), e);
        }
    }

    private static String describe(ManageServiceRequest request) {
        return "service " + request.getName() + " on " + request.getHostInfo().getHost();
    }

    @FunctionalInterface
    private interface ScmCall<T> {
        T apply(ServiceControlManager scm, ServiceManagerHandle manager)
                throws IOException, WindowsServiceControlException;
    }

    /**
     * Adds the two calls the library lacks, RCreateServiceW and RDeleteService.
     */
    private static final class ServiceControlManager extends ServiceControlManagerService {

        ServiceControlManager(RPCTransport transport) {
            super(transport);
        }

        /**
         * Creates a demand-start service of its own process that runs as LocalSystem and returns an
         * open handle to it.
         */
        ServiceHandle createService(ServiceManagerHandle manager, String name, String displayName,
                                    String binaryPathName) throws IOException {
            RCreateServiceWRequest request = new RCreateServiceWRequest(parseHandle(manager), name, displayName,
                    SERVICE_ALL_ACCESS, SERVICE_WIN32_OWN_PROCESS, SERVICE_DEMAND_START, SERVICE_ERROR_NORMAL,
                    binaryPathName);
            return new ServiceHandle(callExpectSuccess(request, "RCreateServiceW").getHandle());
        }

        void deleteService(ServiceHandle service) throws IOException {
            callExpectSuccess(new RDeleteServiceRequest(parseHandle(service)), "RDeleteService");
        }
    }
}
