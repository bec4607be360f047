package com.company.product.services.deploy.windows.runner;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.StopServiceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.WindowsServiceControl;
import com.company.product.services.deploy.smb.services.WindowsServiceControlException;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.deploy.windows.runner.call.RunScriptRequest;
import com.company.product.services.deploy.windows.runner.call.RunScriptResponse;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Runs a script on a Windows host as the temporary service nkv-install-runner. The runner
 * executable is uploaded next to the scripts, registered as a service whose command line names the
 * script and the timeout, and started. It runs the script and stops with the script's exit code
 * in its service status: Win32 exit code 0 for 0, otherwise ERROR_SERVICE_SPECIFIC_ERROR with the
 * script's code as the service specific exit code.
 */
public class InstallRunnerService {
    static final String SERVICE_NAME = "nkv-install-runner";
    static final String RUNNER_FILE_NAME = "nkv-install-runner.exe";
    /**
     * Classpath location of the runner executable.
     */
    static final String RUNNER_RESOURCE = "runner/" + RUNNER_FILE_NAME;

    /**
     * The Win32 exit code telling that the service specific exit code holds the real one.
     */
    private static final long ERROR_SERVICE_SPECIFIC_ERROR = 1066;
    private static final long POLL_INTERVAL_MILLIS = 2000;
    /**
     * The runner enforces the timeout itself; this margin lets it stop and report before it is
     * counted as timed out here.
     */
    private static final long STOP_GRACE_MILLIS = 30000;

    private final Logger logger;
    private final Logger loggerDump;
    private final SmbDeploymentService deploymentService;
    private final WindowsServiceControl serviceControl;

    public InstallRunnerService(Logger logger, Logger loggerDump,
                                SmbDeploymentService deploymentService, WindowsServiceControl serviceControl) {
        this.logger = logger;
        this.loggerDump = loggerDump;
        this.deploymentService = deploymentService;
        this.serviceControl = serviceControl;
    }

    /**
     * Puts the runner executable into folderSmb (an smb:// folder URL).
     */
    public void uploadInstallRunner(HostInfo hostInfo, String folderSmb, @N ProgressListener pl)
            throws IOException, SmbDeploymentServiceException {
        try (InputStream inputStream = StreamUtils.getResourceAsStream(RUNNER_RESOURCE)) {
            deploymentService.uploadFile(new UploadFileRequest(hostInfo, runnerPathSmb(folderSmb), inputStream, pl));
        }
    }

    /**
     * Runs the script and waits for it up to the request's timeout. Only a failure while waiting
     * for a started runner is thrown; everything else is told by the returned result.
     */
    public RunScriptResponse runScript(RunScriptRequest request)
            throws WindowsServiceControlException, InterruptedException {
        HostInfo hostInfo = request.getHostInfo();
        // Example: "smb://h/C$/Program Files/X/" gives "C:\Program Files\X\", so the runner file
        // name can follow directly.
        String runnerFolder = SmbUtils.convertSmbPathToLocalPath(withTrailingSlash(request.getTargetPath()));
        String binaryPathName = MessageFormat.format(RemoteDeployConstants.INSTALL_SERVICE_PATH_TEMPLATE,
                runnerFolder, RUNNER_FILE_NAME, request.getTimeout(), request.getCompany(), request.getScriptName());
        String displayName = MessageFormat.format(RemoteDeployConstants.INSTALL_SERVICE_DISPLAY_NAME_TEMPLATE,
                request.getProductName() != null ? request.getProductName() : request.getCompany());

        loggerDump.info("Install runner on " + hostInfo.getHost() + ": " + binaryPathName);
        try {
            serviceControl.createService(new CreateServiceRequest(hostInfo, SERVICE_NAME)
                    .setDisplayName(displayName)
                    .setBinaryPathName(binaryPathName));
            serviceControl.startService(new StartServiceRequest(hostInfo, SERVICE_NAME));
        } catch (WindowsServiceControlException e) {
            logger.warn("Could not run the install runner on " + hostInfo.getHost(), e);
            return response(ExitCodeInfo.RESULT.CANNOT_RUN_INSTALL_RUNNER, 0, Utils.getDescription(e));
        }

        long waitNanos = TimeUnit.MILLISECONDS.toNanos(request.getTimeout() + STOP_GRACE_MILLIS);
        long start = System.nanoTime();
        for (;;) {
            QueryServiceStatusResponse status = serviceControl.queryServiceStatus(
                    new QueryServiceStatusRequest(hostInfo, SERVICE_NAME));
            if (!status.isInstalled()) {
                return response(ExitCodeInfo.RESULT.RUNNER_FAILED, 0,
                        "the install runner service disappeared before it stopped");
            }
            if (status.isStopped()) {
                ExitCodeInfo exitCodeInfo = toExitCodeInfo(status);
                loggerDump.info("Install runner on " + hostInfo.getHost() + " stopped: " + exitCodeInfo);
                return new RunScriptResponse(exitCodeInfo);
            }
            if (System.nanoTime() - start >= waitNanos) {
                stopQuietly(hostInfo);
                return response(ExitCodeInfo.RESULT.TIMEOUT, RemoteDeployConstants.EXIT_CODE_TIMEOUT_READ,
                        "the script did not finish within " + request.getTimeout() + " ms");
            }
            Thread.sleep(POLL_INTERVAL_MILLIS);
        }
    }

    /**
     * Removes the runner service and executable. Best effort: failures are logged, never thrown.
     */
    public void deleteInstallRunner(HostInfo hostInfo, String folderSmb) {
        try {
            serviceControl.deleteService(new DeleteServiceRequest(hostInfo, SERVICE_NAME, true));
        } catch (Throwable throwable) {
            logger.warn("Could not remove the install runner service on " + hostInfo.getHost(), throwable);
        }
        String runnerPathSmb = runnerPathSmb(folderSmb);
        try {
            if (deploymentService.checkFile(new CheckFileRequest(hostInfo, runnerPathSmb))) {
                deploymentService.deleteFile(new DeleteFileRequest(hostInfo, runnerPathSmb));
            }
        } catch (Throwable throwable) {
            logger.warn("Could not remove " + runnerPathSmb, throwable);
        }
    }

    private static ExitCodeInfo toExitCodeInfo(QueryServiceStatusResponse status) {
        long win32ExitCode = status.getWin32ExitCode();
        if (win32ExitCode == 0) {
            return new ExitCodeInfo(ExitCodeInfo.RESULT.SUCCESS, 0, null);
        }
        if (win32ExitCode == ERROR_SERVICE_SPECIFIC_ERROR) {
            long scriptExitCode = status.getServiceSpecificExitCode();
            return new ExitCodeInfo(ExitCodeInfo.RESULT.SUCCESS, scriptExitCode,
                    "the script exited with code " + scriptExitCode);
        }
        return new ExitCodeInfo(ExitCodeInfo.RESULT.RUNNER_FAILED, win32ExitCode,
                "the install runner stopped with Windows error " + win32ExitCode);
    }

    private void stopQuietly(HostInfo hostInfo) {
        try {
            serviceControl.stopService(new StopServiceRequest(hostInfo, SERVICE_NAME));
        } catch (Throwable throwable) {
            logger.warn("Could not stop the install runner on " + hostInfo.getHost(), throwable);
        }
    }

    private static RunScriptResponse response(ExitCodeInfo.RESULT result, long scriptExitCode, String reason) {
        return new RunScriptResponse(new ExitCodeInfo(result, scriptExitCode, reason));
    }

    private static String runnerPathSmb(String folderSmb) {
        return withTrailingSlash(folderSmb) + RUNNER_FILE_NAME;
    }

    private static String withTrailingSlash(String folderSmb) {
        return folderSmb.endsWith("/") ? folderSmb : folderSmb + "/";
    }
}
