/*
 * Deploys, updates and uninstalls a Windows transporter service on a remote host over SMB, and
 * also detects or injects its key and reads the host's OS version. A fresh deploy uploads the
 * package, rendered PowerShell and batch scripts, a registry file and an icon into the product's
 * transporter folder under C$/Program Files, then has an install runner execute install.bat; an
 * installed but stopped service is uninstalled first. An update stages a second copy, writes a
 * checksummed transaction record, uploads a manifest and update scripts into the product folder,
 * and runs update.bat once; the script's exit code, or failing that the record's terminal line,
 * decides what is cleaned up and what is returned. Leftovers of an earlier update are reconciled
 * before anything new is staged. Failures surface as TargetUntouchedException while the live
 * installation is unchanged, and as InstallationDestroyedException once it may already be altered.
 */
package com.company.product.services.deploy.windows;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.InstallationDestroyedException;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.TargetUntouchedException;
import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.DetectProductRequest;
import com.company.product.services.deploy.core.call.DetectProductResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.FindLockedFilesRequest;
import com.company.product.services.deploy.smb.call.request.GetFreeSpaceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.StopServiceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.ServiceDeleteNotConfirmedException;
import com.company.product.services.deploy.smb.services.ServiceRunningException;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.smb.services.WindowsServiceControl;
import com.company.product.services.deploy.smb.services.WindowsServiceControlException;
import com.company.product.services.deploy.smb.services.WindowsServiceControlImpl;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.deploy.windows.runner.InstallRunnerService;
import com.company.product.services.deploy.windows.runner.call.RunScriptRequest;
import com.company.product.services.deploy.windows.runner.call.RunScriptResponse;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.encryption.EncryptionUtils;
import com.company.product.utils.sevenZip.SevenZipUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.slf4j.Logger;

/**
 * The public operations deploy, uninstall, detectOrInjectKey and detectOsVersion wrap their
 * failures in WindowsDeploymentServiceException; a new InstallRunnerService is created for each
 * operation that runs a script on the host.
 */
public class WindowsDeploymentServiceImpl implements WindowsDeploymentService {
    /**
     * Both loggers are handed to the service control in the public constructor and to every
     * InstallRunnerService built here; only this one is written to directly in this class.
     */
    private Logger logger;
    private Logger loggerDump;

    /**
     * Every Windows service query, deletion, stop and start in this class goes through this
     * collaborator.
     */
    private WindowsServiceControl windowsServiceControl;
    /**
     * Carries out every SMB file and folder operation used here: create, check, upload, download,
     * delete, free space and lock detection.
     */
    private SmbDeploymentService deploymentService;

    /**
     * Classpath folder of the transporter script templates; the resource constants below append a
     * file name to it.
     */
    private static final String RESOURCE_BASE_FOLDER = "scripting/transporter/";
    private static final String INSTALL_BAT = "install.bat";
    private static final String INSTALL_SCRIPT = "install.ps1";
    private static final String REGISTRY_FILE = "install.reg";
    private static final String UNINSTALL_BAT = "uninstall.bat";
    private static final String UNINSTALL_SCRIPT = "uninstall.ps1";
    private static final String ICON_FILE = "icon.ico";

    /**
     * Windows service name of the transporter; used for status queries, deletion, restart and as
     * an argument of the script header.
     */
    private static final String TRANSPORTER_SERVICE = "bhsvc";


    /**
     * Terminal values after which a previous update's outcome counts as settled; they are compared
     * against String.valueOf(terminal), so a missing terminal, rendered as "null", is never
     * settled.
     */
    private static final Set<String> SETTLED_TERMINALS = Set.of(
            "COMMITTED",
            "HEALTHY",
            "FAILED_RESTORED");

    /**
     * Service name of the install runner; while it is installed and not stopped,
     * reconcilePreviousUpdate assumes an earlier update may still be running.
     */
    private static final String INSTALL_RUNNER_SERVICE = "nkv-install-runner";
    private static final String TRANSPORTER_SERVICE_BINARY = "bhsvc.exe";

    /**
     * Classpath folder of the OS-version detection batch file, kept apart from the transporter
     * templates.
     */
    private static final String RESOURCE_SCRIPTING_PHYSICAL_FOLDER = "scripting/physical/";
    private static final String DETECT_OS_VERSION_BAT = "detectOsVersion.bat";
    private static final String DETECT_OS_VERSION_RESULTS_FILE = "detectOsVersion.log";

    private static final String INSTALL_BAT_RESOURCE = RESOURCE_BASE_FOLDER + INSTALL_BAT;
    private static final String INSTALL_SCRIPT_RESOURCE = RESOURCE_BASE_FOLDER + INSTALL_SCRIPT;
    private static final String INSTALL_REGISTRY_RESOURCE = RESOURCE_BASE_FOLDER + REGISTRY_FILE;

    private static final String UNINSTALL_BAT_RESOURCE = RESOURCE_BASE_FOLDER + UNINSTALL_BAT;
    private static final String UNINSTALL_SCRIPT_RESOURCE = RESOURCE_BASE_FOLDER + UNINSTALL_SCRIPT;

    private static final String SCRIPT_HEADER = RESOURCE_BASE_FOLDER + "header.ps1";
    private static final String ICON_FILE_RESOURCE = RESOURCE_BASE_FOLDER + ICON_FILE;

    private static final int INSTALL_TIMEOUT = 120000; //2 min
    private static final int UNINSTALL_TIMEOUT = 60000; //1 min
    /**
     * Total time one package upload may spend waiting on files held open on the host, shared by
     * all its entries through a LockWaitBudget.
     */
    private static final int UPLOAD_LOCK_BUDGET = 120000; //2 min
    /**
     * Longest single pause between two attempts to create a file that hit a sharing violation.
     */
    private static final int UPLOAD_LOCK_RETRY_WAIT = 5000; //5 sec
    /**
     * Inclusive bounds, 32 and 127, of the character codes toJavaPrefsName accepts; anything below
     * or above is refused.
     */
    private static final int CODE_SPACE = ' ';
    private static final int CODE_DELETE = 127;
    /**
     * Exit code taken as success for a dependency that declares none, both in the single-list
     * header argument and in the dependency policy table.
     */
    private static final String DEFAULT_SUCCESS_CODE = "0";


    /**
     * An archive entry whose lower-cased name ends in one of these counts as a replaceable binary
     * when lock-check paths are collected.
     */
    private static final List<String> PROBE_EXTENSIONS = List.of(".exe", ".dll");

    /**
     * Handler image; it must sit at the package root and is the only binary checked for locks
     * before an update.
     */
    private static final String HANDLER_IMAGE = "bh.exe";

    /**
     * A package lacking any of these at its root, compared case-insensitively, is rejected before
     * anything is staged.
     */
    private static final List<String> REQUIRED_PACKAGE_ENTRIES =
            List.of(HANDLER_IMAGE, TRANSPORTER_SERVICE_BINARY);

    /**
     * Used for the per-file hashes in the manifest and for the hash of the rendered manifest
     * embedded in the update script.
     */
    private static final String DIGEST_ALGORITHM = "SHA-256";

    /**
     * Terminal lines read back from the update record in ambiguousOutcome; REFUSED is matched as a
     * prefix, the others exactly.
     */
    private static final String COMMITTED_TERMINAL = "COMMITTED";
    private static final String HEALTHY_TERMINAL = "HEALTHY";
    private static final String REFUSED_TERMINAL = "REFUSED";
    private static final String RESTORED_TERMINAL = "FAILED_RESTORED";

    /**
     * Update control-file templates; the bat takes the install location and script name, the
     * header template is filled by the transaction.
     */
    private static final String UPDATE_BAT = "update.bat";
    private static final String UPDATE_SCRIPT = "update.ps1";
    private static final String UPDATE_BAT_RESOURCE = RESOURCE_BASE_FOLDER + UPDATE_BAT;
    private static final String UPDATE_SCRIPT_RESOURCE = RESOURCE_BASE_FOLDER + UPDATE_SCRIPT;
    private static final String UPDATE_HEADER_RESOURCE = RESOURCE_BASE_FOLDER + "update-header.ps1";

    /**
     * Runner timeout for the whole update script: 600000 ms, ten minutes, five times the install
     * timeout.
     */
    private static final int UPDATE_TRANSACTION_TIMEOUT = 600000;

    /**
     * Fixed 1 MiB (1048576 bytes) added on top of the measured payload when estimating the space a
     * staged copy needs.
     */
    private static final long STAGED_CONTROL_FILES_ALLOWANCE = 1048576L;

    /**
     * Tells the rendered scripts how to treat the service; scriptValue lands in the $ServiceMode
     * line of every script header. Fresh installs and uninstall headers use CREATE, staged updates
     * use RECONFIGURE.
     */
    enum SERVICE_MODE {
        CREATE("create"),
        RECONFIGURE("reconfigure");

        private final String scriptValue;

        SERVICE_MODE(final String scriptValue) {
            this.scriptValue = scriptValue;
        }

        String getScriptValue() {
            return scriptValue;
        }
    }

    /**
     * Production constructor: creates the concrete service control and SMB service itself, sharing
     * both loggers with the service control.
     */
    public WindowsDeploymentServiceImpl(Logger logger, Logger loggerDump) {
        this.logger = logger;
        this.loggerDump = loggerDump;

        this.windowsServiceControl = new WindowsServiceControlImpl(logger, loggerDump);
        this.deploymentService = new SmbDeploymentServiceImpl();
    }

    /**
     * Package-private constructor that takes both collaborators directly, so code in this package
     * can supply its own implementations.
     */
    WindowsDeploymentServiceImpl(
            Logger logger, Logger loggerDump,
            WindowsServiceControl windowsServiceControl, SmbDeploymentService deploymentService) {
        this.logger = logger;
        this.loggerDump = loggerDump;

        this.windowsServiceControl = windowsServiceControl;
        this.deploymentService = deploymentService;
    }

    /**
     * Only CIFS endpoints are accepted, and the credentials are cast to
     * UsernamePasswordCredentials, so any other credential type fails with a ClassCastException
     * that, like every other failure, leaves wrapped in WindowsDeploymentServiceException.
     */
    @Override
    public DeployPackageResponse deploy(DeployPackageRequest deployPackageRequest) throws WindowsDeploymentServiceException {
        try {
            EndpointInfo endpointInfo = deployPackageRequest.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.CIFS.equals(endpointInfo.getEndpointType())) {
                throw new FeatureNotSupportedException(LangRemoteDeploy.get("service.windows.deploy.non.cifs"));
            }

            String username = ((UsernamePasswordCredentials) endpointInfo.getCredentials()).getUser();
            String password = ((UsernamePasswordCredentials) endpointInfo.getCredentials()).getPassword();

            DeployPackageResponse response;
            // TRANSPORTER never uploads a certificate; PHYSICAL_TRANSPORTER uploads one on a fresh
            // install but not on an update, because the flag passed is !isUpdate().
            switch (deployPackageRequest.getTarget()) {
                case TRANSPORTER:
                    response = deployWindowsTransporter(
                            endpointInfo, username, password,
                            deployPackageRequest.getOptions(),
                            deployPackageRequest.isUpdate(),
                            false,
                            deployPackageRequest.isRepair(),
                            deployPackageRequest.getProgressListener());
                    break;
                case PHYSICAL_TRANSPORTER:
                    response = deployWindowsTransporter(
                            endpointInfo, username, password,
                            deployPackageRequest.getOptions(),
                            deployPackageRequest.isUpdate(),
                            !deployPackageRequest.isUpdate(),
                            deployPackageRequest.isRepair(),
                            deployPackageRequest.getProgressListener());
                    break;
                default:
                    throw new WindowsDeploymentServiceException(
                            "target type is not supported: " + deployPackageRequest.getTarget());
            }
            // Key injection follows only a DEPLOYED result: always for a fresh install, and for an
            // update only when the options ask for it. For a fresh install the || short-circuits,
            // so the options are not cast here.
            if (response.getResult().equals(DeployPackageResponse.RESULT.DEPLOYED)) {
                if (!deployPackageRequest.isUpdate() ||
                    ((WindowsTransporterPackageOptions)deployPackageRequest.getOptions()).isInjectKey()) {
                    // inject key
                    DetectOrInjectKeyResponse injectKeyResponse = injectKey(
                            endpointInfo, username, password,
                            (WindowsTransporterPackageOptions)deployPackageRequest.getOptions());
                    // Only an INJECTED result puts the hex-decoded key into the response; any
                    // other result leaves the key the response was built with.
                    if (injectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.INJECTED)) {
                        response.setKey(DeployUtils.decodeHex(injectKeyResponse.getKey()));
                    }
                }
            }
            return response;
        } catch (Throwable throwable) {
            throw new WindowsDeploymentServiceException(throwable);
        }
    }

    /**
     * Updates are handed whole to updateWindowsTransporter, whose exceptions are wrapped as they
     * are. For a fresh install the destroying flag lets the outer catch tell a failure that may
     * have altered an existing installation from one that did not.
     */
    private DeployPackageResponse deployWindowsTransporter(
            EndpointInfo endpointInfo, String username, String password,
            PackageOptions packageOptions,
            boolean update,
            boolean uploadCertificate,
            boolean repair,
            ProgressListener pl) throws WindowsDeploymentServiceException {
        // completed stops a late failure from being reported as damage after the install finished;
        // destroying is a one-element array so doUninstall and deleteTransporterService can set it
        // by reference.
        boolean completed = false;
        boolean[] destroying = {false}; // set once the existing installation may already be altered
        try {
            String host = endpointInfo.getHostname();
            HostInfo hostInfo = new HostInfo(host, username, password,
                                endpointInfo.getTransporterHostProxyInfoDto(),
                                HostInfo.OS_TYPE.WINDOWS);
            pl.assertNotStopped().report(5);

            if (update) {
                return updateWindowsTransporter(hostInfo, packageOptions, uploadCertificate, repair, pl);
            }

            QueryServiceStatusRequest queryServiceStatusRequest = new QueryServiceStatusRequest(
                                                                    hostInfo, TRANSPORTER_SERVICE);
            QueryServiceStatusResponse queryServiceStatusResponse = this.windowsServiceControl
                                                                    .queryServiceStatus(
                                                                            queryServiceStatusRequest);
            // An installed, running service counts as already deployed, and nothing on the host is
            // touched.
            if (queryServiceStatusResponse.isInstalled() && queryServiceStatusResponse.isRunning()) {
                return new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST,
                        0, null, null);
            }

            try {
                pl.assertNotStopped().report(10);
                // An installed but stopped service is uninstalled first, with its removal
                // required; on a repair the uninstall also refuses a running service.
                if (queryServiceStatusResponse.isInstalled()) {
                    doUninstall(hostInfo, packageOptions, false, true, repair, pl, destroying);
                }

                // Uploads the payload and runs install.bat, which creates and starts the service.
                doInstall(hostInfo, packageOptions, uploadCertificate, pl);

                completed = true;

                return new DeployPackageResponse(DeployPackageResponse.RESULT.DEPLOYED,
                    0, null, null);
            } catch (ServiceRunningException e) {
                // a repair found the transporter service running
                logger.info(e.getMessage());
                return new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST,
                                        0, null, null);
            }
        } catch (Throwable throwable) {
            // Example: the uninstall deleted the service, which set destroying, and install.bat
            // then failed; completed is still false, so the cause is first wrapped in
            // InstallationDestroyedException.
            throw new WindowsDeploymentServiceException(
                destroying[0] && !completed ? new InstallationDestroyedException(throwable) : throwable);
        }
    }

    /**
     * Stages the new transporter version beside the current installation and lets the update
     * script, run once through the install runner, switch the host to it.
     */
    private DeployPackageResponse updateWindowsTransporter(HostInfo hostInfo, PackageOptions options,
                                                           boolean uploadCertificate, boolean repair,
                                                           ProgressListener pl) throws Exception {
        String host = hostInfo.getHost();
        WindowsTransporterPackageOptions windowsTransporterPackageOptions =
                (WindowsTransporterPackageOptions) options;
        String productName = windowsTransporterPackageOptions.getProductName();
        // SMB path of the product folder, with a trailing slash because control-file names are
        // appended to it directly; it becomes the transaction's productFolderSmb.
        String targetFolderSmb = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", host, productName);

        // A repair of a service that is already running ends here without touching the host.
        if (repair && isTransporterServiceRunning(hostInfo)) {
            logger.info(LangRemoteDeploy.get("service.windows.deploy.repair.service.healthy", host));
            return new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST,
                    0, null, null);
        }

        /*
         * Everything below runs while the current installation is still untouched - a failure
         * here stays a TargetUntouchedException the operator can retry.
         */
        try {
            // Pre-checks in this order: drive reachable, package valid with its replaceable
            // binaries collected, room for the staged copy, handler image not held open. Anything
            // thrown except a stop request leaves as TargetUntouchedException.
            assertUploadAvailable(hostInfo);
            List<String> replaceablePaths = collectReplaceablePaths(hostInfo, options);
            assertHasSpaceForStagedCopy(hostInfo, windowsTransporterPackageOptions);
            // Only handler-image paths are checked for locks; the list is empty when no
            // transporter folder exists yet.
            assertNotLocked(hostInfo, filterHandlerImages(replaceablePaths));
        } catch (TargetUntouchedException e) {
            // Exceptions already of the right type, and stop requests, pass through unchanged
            // instead of being re-wrapped.
            throw e;
        } catch (ExecutionStoppedException e) {
            throw e;
        } catch (Exception e) {
            throw new TargetUntouchedException(e.getMessage(), e);
        }

        // Progress after the pre-checks; the fresh-install path reports 10 at the matching point.
        pl.assertNotStopped().report(8);

        // Each run gets a fresh random transaction id; the install location and the live
        // transporter folder are passed as Windows paths for the scripts.
        WindowsTransporterUpdate transaction = new WindowsTransporterUpdate(
                UUID.randomUUID().toString(), targetFolderSmb,
                MessageFormat.format("C:\\Program Files\\{0}", productName),
                getTransporterFolder(productName));
        // Runs before anything of this transaction is written and may itself throw
        // TargetUntouchedException when an earlier update is busy or unfinished; it sits outside
        // the pre-check try, so its other failures are not reclassified.
        String adoptBackupLocation = reconcilePreviousUpdate(hostInfo, transaction, repair);

        /*
         * A failed upload leaves a partial staged copy behind; it is removed before the
         * failure is reported.
         */
        try {
            // The product folder is ensured before the record is written and the payload staged.
            deploymentService.createFolder(new CreateFolderRequest(hostInfo, targetFolderSmb));
            // The record names this transaction, and the adopted backup on a repair takeover,
            // before any staged file exists.
            writeTransactionRecord(hostInfo, transaction, adoptBackupLocation);
            logger.info(LangRemoteDeploy.get("service.package.windows.transporter.staging.uploading",
                    host, transaction.stagingLocation()));
            // Stages with RECONFIGURE and with startTransporterService false, so the staged
            // scripts carry $SkipStartTransporterService = $true; uploadCertificate still follows
            // the caller.
            StagedPayloadManifest manifest = uploadPayload(hostInfo, targetFolderSmb,
                    transaction.stagingFolderSmb(), options, uploadCertificate,
                    SERVICE_MODE.RECONFIGURE, false, pl);
            pl.assertNotStopped().report(70);
            // Control files go last, so the manifest already lists every staged file when the
            // script embeds its hash.
            uploadUpdateControlFiles(hostInfo, transaction, windowsTransporterPackageOptions,
                    manifest, repair, adoptBackupLocation);
        } catch (ExecutionStoppedException e) {
            // A stop request still removes the partial staged copy, then is rethrown unchanged.
            discardStagedCopy(hostInfo, transaction);
            throw e;
        } catch (Throwable t) {
            // Any other failure, including a record that did not read back correctly, removes the
            // partial staged copy and is reported as TargetUntouchedException, since only staging
            // has happened so far.
            discardStagedCopy(hostInfo, transaction);
            if (t instanceof TargetUntouchedException) {
                throw (TargetUntouchedException) t;
            }
            throw new TargetUntouchedException(t.getMessage(), t);
        }

        return runStagedUpdate(hostInfo, transaction, windowsTransporterPackageOptions, pl);
    }

    /**
     * The staged copy sits beside the current installation, so the package size plus the usual
     * free-space floor must be available on the drive.
     */
    private void assertHasSpaceForStagedCopy(HostInfo hostInfo,
                                             WindowsTransporterPackageOptions windowsTransporterPackageOptions)
            throws Exception {
        // Example: 40 MB of archive entries plus 5 MB of dependency files gives 45 MB plus the 1
        // MiB allowance, and the free-space floor is added on top; less free space on C$ refuses
        // the update untouched.
        long required = measureStagedCopy(windowsTransporterPackageOptions)
                        + RemoteDeployConstants.WINDOWS_MIN_FREE_SPACE_BYTES.intValue();
        String targetDriveSmb = MessageFormat.format("smb://{0}/C$/", hostInfo.getHost());
        long freeSpace = deploymentService.getFreeSpace(new GetFreeSpaceRequest(hostInfo, targetDriveSmb));
        if (freeSpace < required) {
            throw new TargetUntouchedException(LangRemoteDeploy.get("service.package.windows.transporter.staging.space",
                    hostInfo.getHost(), RenderingUtils.prettyBytes(required), RenderingUtils.prettyBytes(freeSpace)));
        }
    }

    /**
     * Sums the uncompressed sizes of the entries that would be uploaded, every dependency file's
     * local length and the fixed allowance. Directories and entries under excluded folders count
     * as zero.
     */
    private long measureStagedCopy(WindowsTransporterPackageOptions windowsTransporterPackageOptions)
            throws Exception {
        File packageFile = windowsTransporterPackageOptions.getPackageFile();
        List<String> excludedFolders = windowsTransporterPackageOptions.getExcludedFolders();
        // One-element array so the entry lambdas can add to the running total.
        long[] total = {0L};
        assertSupportedArchive(packageFile);
        if (ZipUtils.isZip(packageFile)) {
            ZipUtils.processAllEntries(packageFile,
                    (ZipInputStream zipInputStream, ZipEntry zipEntry) ->
                            total[0] += measuredSize(packageFile, excludedFolders, zipEntry.isDirectory(),
                                    zipEntry.getName(), zipEntry.getSize()));
        } else {
            // A 7z entry without a stream counts as zero instead of as an unknown size.
            SevenZipUtils.processAllEntries(packageFile,
                    (sevenZFile, sevenZArchiveEntry) ->
                            total[0] += measuredSize(packageFile, excludedFolders, sevenZArchiveEntry.isDirectory(),
                                    sevenZArchiveEntry.getName(),
                                    sevenZArchiveEntry.hasStream() ? sevenZArchiveEntry.getSize() : 0));
        }
        // Dependencies count at their local file length; getDependencies() must not be null here.
        for (Dependency dependency : windowsTransporterPackageOptions.getDependencies()) {
            total[0] += dependency.getFile().length();
        }
        return total[0] + STAGED_CONTROL_FILES_ALLOWANCE;
    }

    /**
     * An entry whose size the archive does not report cannot be measured, so the update is
     * refused instead.
     */
    private long measuredSize(File packageFile, @N List<String> excludedFolders,
                              boolean isDirectory, String entryName, long size)
            throws TargetUntouchedException {
        // Uses the same skip rule as the upload, so only bytes that will actually be written are
        // counted.
        if (isDirectory || doSkipEntry(excludedFolders, isDirectory, entryName)) {
            return 0L;
        }
        // ZipEntry.getSize() returns -1 when the archive does not record the size; such an entry
        // refuses the whole update.
        if (size < 0) {
            throw new TargetUntouchedException(LangRemoteDeploy.get(
                    "service.package.windows.transporter.staging.unknown.size",
                    "", packageFile.getName(), entryName));
        }
        return size;
    }

    /**
     * Settles what a previous update left on the host before anything new is staged.
     *
     * Returns the backup location to adopt when a repair takes over an unfinished update,
     * or null when there is nothing to adopt.
     */
    @N
    private String reconcilePreviousUpdate(HostInfo hostInfo, WindowsTransporterUpdate transaction, boolean repair)
            throws Exception {
        // A salvage folder from an earlier run is only reported; it is neither removed nor used
        // here.
        if (deploymentService.checkFolder(new CheckFolderRequest(hostInfo, transaction.salvageFolderSmb()))) {
            logger.warn(LangRemoteDeploy.get("service.package.windows.transporter.salvage.present",
                    hostInfo.getHost(), transaction.salvageLocation()));
        }

        String recordPath = transaction.recordPathSmb();
        String pendingPath = transaction.recordPendingPathSmb();
        // With neither the record nor its pending copy on the host, no earlier update left
        // anything to reconcile.
        boolean recordPresent = deploymentService.checkFile(new CheckFileRequest(hostInfo, recordPath));
        boolean pendingPresent = deploymentService.checkFile(new CheckFileRequest(hostInfo, pendingPath));
        if (!recordPresent && !pendingPresent) {
            return null;
        }

        /*
         * Both copies may survive an interrupted write. The pending copy is preferred when the
         * record is missing or names no backups while the pending copy does.
         */
        WindowsTransporterUpdate.RecordSummary summary = recordPresent
                                                         ? readRecordAt(hostInfo, recordPath)
                                                         : new WindowsTransporterUpdate.RecordSummary(
                                                                 WindowsTransporterUpdate.RECORD_STATE.NONE,
                                                                 null, null, Collections.emptyList(), false);
        // Example: the record exists but names no backups while the pending copy names one, so the
        // pending copy wins. A record whose state is NONE is replaced by the pending copy as well.
        if (pendingPresent) {
            WindowsTransporterUpdate.RecordSummary pending = readRecordAt(hostInfo, pendingPath);
            if ((summary.candidates().isEmpty() && !pending.candidates().isEmpty())
                || summary.state() == WindowsTransporterUpdate.RECORD_STATE.NONE) {
                summary = pending;
            }
        }

        String previousTxId = summary.txId();
        // The previous transaction is rebuilt from its id over the current folders, so its
        // control, staging and backup names can be derived through the same methods.
        WindowsTransporterUpdate previous = previousTxId == null
                                            ? null
                                            : new WindowsTransporterUpdate(previousTxId,
                                                    transaction.productFolderSmb(),
                                                    transaction.installLocation(),
                                                    transaction.transporterInstallLocation());

        // Backups named by the record come first; the previous transaction's own backup location
        // is added only when none is named and the record reports something to recover.
        List<String> outstanding = new ArrayList<>(summary.candidates());
        if (outstanding.isEmpty() && previous != null && summary.hasSomethingToRecover()) {
            outstanding.add(previous.backupLocation());
        }
        // The live installation folder is never a backup candidate.
        outstanding.remove(transaction.transporterInstallLocation());

        /*
         * The previous staged copy may be removed only when the record was never owned or its
         * outcome is settled.
         */
        boolean stagingIsSpent = !summary.owned() || SETTLED_TERMINALS.contains(String.valueOf(summary.terminal()));

        // An active install runner means a previous update may still be running.
        if (summary.state() != WindowsTransporterUpdate.RECORD_STATE.FINISHED
                && isUpdateRunnerActive(hostInfo)) {
            // Checked before anything is deleted: unless the record says FINISHED, an install
            // runner that is installed and not stopped, or whose state cannot be read, aborts with
            // the host untouched.
            throw new TargetUntouchedException(LangRemoteDeploy.get(
                    "service.package.windows.transporter.staging.busy", hostInfo.getHost()));
        }

        // stagingIsSpent is true when the record was never owned or its terminal is settled; it
        // gates registry-snapshot removal here and staged-copy removal below, so an owned record
        // with no terminal keeps both.
        discardPreviousControlFiles(hostInfo, previous, stagingIsSpent);

        // Settled outcome: the previous staged copy is removed if allowed, the record is retired
        // and nothing is adopted.
        if (SETTLED_TERMINALS.contains(String.valueOf(summary.terminal()))) {
            if (previous != null) {
                logger.info(LangRemoteDeploy.get("service.package.windows.transporter.staging.left.over",
                        hostInfo.getHost(), previous.stagingLocation()));
                discardOrReport(hostInfo, previous, stagingIsSpent);
            }
            retireRecord(hostInfo, recordPath, pendingPath);
            return null;
        }

        // Searches the outstanding locations for the first backup folder that still exists on the
        // host.
        String found = firstFolderThatExists(hostInfo, transaction, outstanding);
        if (found == null) {
            // None of the backups the record names exists any more, so the record is stale.
            logger.info(LangRemoteDeploy.get("service.package.windows.transporter.staging.stale.record",
                    hostInfo.getHost()));
            if (previous != null) {
                discardOrReport(hostInfo, previous, stagingIsSpent);
            }
            retireRecord(hostInfo, recordPath, pendingPath);
            return null;
        }
        // A surviving backup means an update was left unfinished; only a repair may take it over,
        // anything else is refused untouched.
        if (!repair) {
            throw new TargetUntouchedException(LangRemoteDeploy.get(
                    "service.package.windows.transporter.staging.in.flight", hostInfo.getHost()));
        }

        logger.warn(LangRemoteDeploy.get("service.package.windows.transporter.staging.adopting",
                hostInfo.getHost(), String.valueOf(previousTxId)));
        // The returned location is written as an ADOPT line into the new record and passed to the
        // update script header.
        return found;
    }

    /**
     * Removes the pending copy first; the established record is removed only once the pending
     * copy is gone, otherwise both are kept.
     */
    private void retireRecord(HostInfo hostInfo, String recordPath, String pendingPath) {
        // Example: the pending delete fails, so a warning is logged and the established record
        // stays, leaving both copies for the next reconcile.
        if (!deleteQuietly(hostInfo, pendingPath)) {
            logger.warn("Kept the transporter update record on " + hostInfo.getHost()
                        + " because its copy could not be removed");
            return;
        }
        deleteQuietly(hostInfo, recordPath);
    }

    /**
     * Removes the previous staged copy when allowed; otherwise, or when removal fails, only
     * reports that it was left on the host.
     */
    private void discardOrReport(HostInfo hostInfo, WindowsTransporterUpdate previous, boolean stagingIsSpent) {
        if (!stagingIsSpent) {
            logger.warn(LangRemoteDeploy.get("service.package.windows.transporter.staging.retained",
                    hostInfo.getHost(), previous.stagingLocation()));
            return;
        }
        // A failed removal is already logged by discardStagedCopy; this extra warning names the
        // staging location that remains.
        if (discardStagedCopy(hostInfo, previous)) {
            return;
        }
        logger.warn(LangRemoteDeploy.get("service.package.windows.transporter.staging.left.behind",
                hostInfo.getHost(), previous.stagingLocation()));
    }

    /**
     * Returns the first location, in list order, that the transaction can map to an SMB folder and
     * whose folder exists; locations it cannot map are skipped, and null means none qualified.
     */
    @N
    private String firstFolderThatExists(HostInfo hostInfo, WindowsTransporterUpdate transaction,
                                         List<String> backupLocations) throws Exception {
        for (String backupLocation : backupLocations) {
            String backupFolderSmb = transaction.folderSmbFor(backupLocation);
            if (backupFolderSmb != null
                && deploymentService.checkFolder(new CheckFolderRequest(hostInfo, backupFolderSmb))) {
                return backupLocation;
            }
        }
        return null;
    }

    /**
     * isStopped false covers running and any in-between state, so a starting or stopping runner
     * also counts as active. A failed query returns true, which makes reconcile refuse instead of
     * proceeding blind.
     */
    private boolean isUpdateRunnerActive(HostInfo hostInfo) {
        try {
            QueryServiceStatusResponse status = windowsServiceControl.queryServiceStatus(
                    new QueryServiceStatusRequest(hostInfo, INSTALL_RUNNER_SERVICE));
            return status.isInstalled() && !status.isStopped();
        } catch (Throwable throwable) {
            logger.warn("Could not check for a running update on " + hostInfo.getHost(), throwable);
            // An unknown state is treated as busy.
            return true;
        }
    }

    /**
     * One line per entry: payload, '|', checksum of the payload, CRLF. Example: START
     * <txId>|<checksum>, then for an adopting repair ADOPT <location>|<checksum>.
     */
    private void writeTransactionRecord(HostInfo hostInfo, WindowsTransporterUpdate transaction,
                                        @N String adoptBackupLocation) throws Exception {
        StringBuilder content = new StringBuilder();
        appendRecordLine(content, "START " + transaction.txId());
        if (adoptBackupLocation != null) {
            appendRecordLine(content, "ADOPT " + adoptBackupLocation);
        }
        byte[] bytes = content.toString().getBytes();

        /*
         * The pending copy is written and verified before the established record is
         * overwritten, so a failed write never leaves the host with only a truncated record.
         */
        String pendingPath = transaction.recordPendingPathSmb();
        // The read-back must show exactly these candidates: none, or the single adopted location.
        List<String> expectedCandidates = adoptBackupLocation == null
                                          ? Collections.emptyList() : List.of(adoptBackupLocation);
        writeRecordFile(hostInfo, pendingPath, bytes);
        assertRecordWritten(hostInfo, pendingPath, transaction, expectedCandidates);
        writeRecordFile(hostInfo, transaction.recordPathSmb(), bytes);
        assertRecordWritten(hostInfo, transaction.recordPathSmb(), transaction, expectedCandidates);
        // The pending copy is dropped only after the record itself verified; a failed delete is
        // just logged and leaves a pending copy with identical content.
        deleteQuietly(hostInfo, pendingPath);
    }

    /**
     * Parses the file back and demands the new txId, the expected candidates in the same order, no
     * terminal line and no owner; any mismatch throws TargetUntouchedException.
     */
    private void assertRecordWritten(HostInfo hostInfo, String recordPath, WindowsTransporterUpdate transaction,
                                     List<String> expectedCandidates) throws Exception {
        WindowsTransporterUpdate.RecordSummary written = readRecordAt(hostInfo, recordPath);
        if (!transaction.txId().equals(written.txId())
            || !expectedCandidates.equals(written.candidates())
            || written.terminal() != null
            || written.owned()) {
            throw new TargetUntouchedException(LangRemoteDeploy.get(
                    "service.package.windows.transporter.staging.record.unwritten", hostInfo.getHost()));
        }
    }

    /**
     * The stream is closed by try-with-resources before the caller reads the file back.
     */
    private void writeRecordFile(HostInfo hostInfo, String recordFilePath, byte[] bytes) throws Exception {
        try (OutputStream outputStream = deploymentService.createFile(
                new CreateFileRequest(hostInfo, recordFilePath))) {
            outputStream.write(bytes);
        }
    }

    /**
     * Downloads the file and lets WindowsTransporterUpdate parse it into a RecordSummary; download
     * or parse failures propagate to the caller.
     */
    private WindowsTransporterUpdate.RecordSummary readRecordAt(HostInfo hostInfo, String recordFilePath)
            throws Exception {
        return WindowsTransporterUpdate.readRecord(
                deploymentService.downloadFile(new DownloadFileRequest(hostInfo, recordFilePath)));
    }

    /**
     * The checksum covers only the payload, not the separator or the line ending.
     */
    private static void appendRecordLine(StringBuilder content, String payload) {
        content.append(payload).append('|')
               .append(WindowsTransporterUpdate.checksumOf(payload)).append("\r\n");
    }

    /**
     * Three files go to the product folder, not to the staged copy: the manifest, the rendered
     * update script and the bat that launches it; none is recorded in the manifest. The manifest
     * is uploaded first because the script embeds its hash.
     */
    private void uploadUpdateControlFiles(HostInfo hostInfo, WindowsTransporterUpdate transaction,
                                          WindowsTransporterPackageOptions windowsTransporterPackageOptions,
                                          StagedPayloadManifest manifest,
                                          boolean repair, @N String adoptBackupLocation) throws Exception {
        String targetFolderSmb = transaction.productFolderSmb();
        String manifestContent = manifest.render();
        uploadBytes(hostInfo, targetFolderSmb, transaction.manifestName(), manifestContent.getBytes(), null);

        String scriptContent = renderUpdateScript(transaction, windowsTransporterPackageOptions,
                                                  manifestContent, repair, adoptBackupLocation);
        uploadBytes(hostInfo, targetFolderSmb, transaction.scriptName(), scriptContent.getBytes(), null);

        // The bat template takes the Windows install location as {0} and the script name as {1}.
        String batContent = MessageFormat.format(StreamUtils.readResourceAsString(UPDATE_BAT_RESOURCE),
                                                 transaction.installLocation(), transaction.scriptName());
        uploadBytes(hostInfo, targetFolderSmb, transaction.batName(), batContent.getBytes(), null);
    }

    /**
     * Layout: the common header rendered for an update with RECONFIGURE and no service start, then
     * the transaction block from update-header.ps1, then the update.ps1 body. The block carries
     * the manifest's SHA-256, its format version, the repair flag and any adopted backup.
     */
    String renderUpdateScript(WindowsTransporterUpdate transaction,
                              WindowsTransporterPackageOptions windowsTransporterPackageOptions,
                              String manifestContent, boolean repair,
                              @N String adoptBackupLocation) throws IOException {
        String updateHeader = createScriptHeader(windowsTransporterPackageOptions,
                                                 true, SERVICE_MODE.RECONFIGURE, false);
        // endLine keeps the transaction block from running into the first body line when the
        // rendered block lacks a trailing newline.
        updateHeader += endLine(transaction.renderHeader(
                StreamUtils.readResourceAsString(UPDATE_HEADER_RESOURCE),
                sha256(manifestContent.getBytes()),
                StagedPayloadManifest.FORMAT_VERSION,
                repair,
                adoptBackupLocation));
        String updateScriptContent = StreamUtils.readResourceAsString(UPDATE_SCRIPT_RESOURCE);
        return updateHeader + updateScriptContent;
    }

    /**
     * The install script carries only the common header, without the update block.
     */
    String renderInstallScript(WindowsTransporterPackageOptions windowsTransporterPackageOptions,
                               SERVICE_MODE serviceMode, boolean startTransporterService) throws IOException {
        // Produces the same text createInstallationScript uploads as install.ps1 when given the
        // same header arguments with update false.
        String scriptContent = StreamUtils.readResourceAsString(INSTALL_SCRIPT_RESOURCE);
        return createScriptHeader(windowsTransporterPackageOptions, false, serviceMode,
                                  startTransporterService) + scriptContent;
    }

    /**
     * Runs the staged update once and turns its exit code into the same response shape a
     * normal install returns.
     */
    private DeployPackageResponse runStagedUpdate(HostInfo hostInfo, WindowsTransporterUpdate transaction,
                                                  WindowsTransporterPackageOptions windowsTransporterPackageOptions,
                                                  ProgressListener pl) throws Exception {
        // A fresh runner instance per run; it is uploaded into the product folder and deleted in
        // the finally block whatever happens.
        InstallRunnerService installRunnerService = new InstallRunnerService(
                logger, loggerDump, this.deploymentService, this.windowsServiceControl);
        String host = hostInfo.getHost();
        String targetFolderSmb = transaction.productFolderSmb();
        ExitCodeInfo exitCodeInfo;
        try {
            installRunnerService.uploadInstallRunner(hostInfo, targetFolderSmb, pl);
            // The script path comes from the transaction, and the runner waits up to ten minutes
            // for it.
            RunScriptRequest runScriptRequest = new RunScriptRequest(windowsTransporterPackageOptions.getCompany())
                    .setScriptName(transaction.batLocation())
                    .setTimeout(UPDATE_TRANSACTION_TIMEOUT)
                    .setProductName(windowsTransporterPackageOptions.getProductName())
                    .setHostInfo(hostInfo)
                    .setTargetPath(targetFolderSmb);
            RunScriptResponse runScriptResponse = installRunnerService.runScript(runScriptRequest);
            exitCodeInfo = runScriptResponse.getExitCodeInfo();
        } catch (Throwable throwable) {
            // The script may or may not have run; the record on the host decides.
            return ambiguousOutcome(hostInfo, transaction,
                    LangRemoteDeploy.get("service.package.windows.transporter.switch.failed", host, 0,
                                         String.valueOf(throwable.getMessage())),
                    throwable);
        } finally {
            installRunnerService.deleteInstallRunner(hostInfo, targetFolderSmb);
        }
        pl.report(90);

        // A runner-level failure means the exit code cannot be trusted, so the record decides, as
        // it does for a thrown runner error.
        if (exitCodeInfo.getResult() != ExitCodeInfo.RESULT.SUCCESS) {
            return ambiguousOutcome(hostInfo, transaction,
                    LangRemoteDeploy.get("service.package.windows.transporter.switch.failed", host,
                                         exitCodeInfo.getScriptExitCode(),
                                         exitCodeInfo.getResult() + ": " + exitCodeInfo.getReason()),
                    null);
        }

        // WindowsTransporterUpdate maps the script's exit code to an outcome; each case below
        // decides what is removed and what the caller sees.
        long exitCode = exitCodeInfo.getScriptExitCode();
        return switch (WindowsTransporterUpdate.toOutcome(exitCode)) {
            // Committed: control files and record are removed; the staged copy is not deleted
            // here.
            case COMMITTED -> {
                cleanUpAfterUpdate(hostInfo, transaction);
                yield new DeployPackageResponse(DeployPackageResponse.RESULT.DEPLOYED,
                        0, null, null);
            }
            // The repair found the service running: everything of this transaction is removed and
            // ALREADY_EXIST returned, as the early repair check does.
            case REPAIR_TARGET_RUNNING -> {
                cleanUpAfterUpdate(hostInfo, transaction);
                discardStagedCopy(hostInfo, transaction);
                logger.info(LangRemoteDeploy.get("service.package.windows.transporter.repair.healthy", host));
                yield new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST,
                        0, null, null);
            }
            case REFUSED_UNTOUCHED -> {
                // Nothing was changed on the host; the record is kept.
                cleanUpAfterUpdate(hostInfo, transaction, false);
                discardStagedCopy(hostInfo, transaction);
                // The message key depends on the exit code, so each refusal reason gets its own
                // text.
                throw new TargetUntouchedException(
                        LangRemoteDeploy.get(WindowsTransporterUpdate.refusalMessageKey(exitCode),
                                host, exitCodeInfo.getReason()));
            }
            // Rolled back: cleaned up like a success, then reported as a plain failure, neither
            // untouched nor destroyed.
            case FAILED_RESTORED -> {
                cleanUpAfterUpdate(hostInfo, transaction);
                discardStagedCopy(hostInfo, transaction);
                logger.warn(LangRemoteDeploy.get("service.package.windows.transporter.rolled.back", host));
                throw new WindowsDeploymentServiceException(
                        LangRemoteDeploy.get("service.package.windows.transporter.switch.failed", host,
                                             exitCode, exitCodeInfo.getReason()));
            }
            // No cleanup at all, and the exception carries no cause.
            case FAILED_DESTROYED -> {
                // The staged copy and control files are left in place.
                throw new InstallationDestroyedException(LangRemoteDeploy.get(
                        "service.package.windows.transporter.rollback.failed", host), null);
            }
            // An unrecognised exit code is resolved from the record, as for a runner failure.
            case UNKNOWN -> ambiguousOutcome(hostInfo, transaction,
                    LangRemoteDeploy.get("service.package.windows.transporter.switch.unknown", host,
                                         exitCode, exitCodeInfo.getReason()),
                    null);
        };
    }

    /**
     * The outcome could not be read from the runner, so it is taken from the terminal line
     * of the update record on the host.
     */
    private DeployPackageResponse ambiguousOutcome(HostInfo hostInfo, WindowsTransporterUpdate transaction,
                                                   String message, @N Throwable cause) throws Exception {
        // An unreadable record is treated as owned by an installer that has not finished.
        WindowsTransporterUpdate.RecordSummary summary = new WindowsTransporterUpdate.RecordSummary(
                WindowsTransporterUpdate.RECORD_STATE.OWNED, null, null, Collections.emptyList(), true);
        // A read failure keeps the default summary, which the OWNED check below turns into
        // InstallationDestroyedException.
        try {
            summary = WindowsTransporterUpdate.readRecord(
                    deploymentService.downloadFile(new DownloadFileRequest(hostInfo, transaction.recordPathSmb())));
        } catch (Throwable readFailure) {
            logger.warn("Could not read the transporter update record on " + hostInfo.getHost(), readFailure);
        }
        String terminal = summary.terminal();
        // Terminal checks come before the state check, so a recorded terminal outcome wins over
        // whatever state the record reports.
        if (COMMITTED_TERMINAL.equals(terminal)) {
            cleanUpAfterUpdate(hostInfo, transaction);
            return new DeployPackageResponse(DeployPackageResponse.RESULT.DEPLOYED,
                    0, null, null);
        }
        if (HEALTHY_TERMINAL.equals(terminal)) {
            cleanUpAfterUpdate(hostInfo, transaction);
            discardStagedCopy(hostInfo, transaction);
            return new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST,
                    0, null, null);
        }
        // Any terminal starting with REFUSED is treated as an untouched refusal; control files and
        // staged copy go, the record stays.
        if (terminal != null && terminal.startsWith(REFUSED_TERMINAL)) {
            cleanUpAfterUpdate(hostInfo, transaction, false);
            discardStagedCopy(hostInfo, transaction);
            throw new TargetUntouchedException(message, cause);
        }
        // Owned without a recognised terminal, or marked destroyed: the installation may be half
        // switched.
        if (summary.state() == WindowsTransporterUpdate.RECORD_STATE.OWNED
            || summary.isDestroyed()) {
            // Control files and the staged copy are left for recovery.
            throw new InstallationDestroyedException(message, cause);
        }
        // Restored: cleaned up before failing. Any other record reaches the final throw with
        // nothing removed.
        if (RESTORED_TERMINAL.equals(terminal)) {
            cleanUpAfterUpdate(hostInfo, transaction);
            discardStagedCopy(hostInfo, transaction);
        }
        throw new WindowsDeploymentServiceException(message, cause);
    }

    /**
     * The default cleanup also retires the record.
     */
    private void cleanUpAfterUpdate(HostInfo hostInfo, WindowsTransporterUpdate transaction) {
        cleanUpAfterUpdate(hostInfo, transaction, true);
    }

    /**
     * Removes the control files of the transaction; the backup folder is never touched.
     */
    private void cleanUpAfterUpdate(HostInfo hostInfo, WindowsTransporterUpdate transaction, boolean retireRecord) {
        // Each deletion is independent and quiet, so one missing file does not stop the rest; this
        // transaction's registry snapshots go as well.
        String targetFolderSmb = transaction.productFolderSmb();
        deleteQuietly(hostInfo, targetFolderSmb + transaction.manifestName());
        deleteQuietly(hostInfo, targetFolderSmb + transaction.scriptName());
        deleteQuietly(hostInfo, targetFolderSmb + transaction.batName());
        for (String snapshotName : transaction.registrySnapshotNames()) {
            deleteQuietly(hostInfo, targetFolderSmb + snapshotName);
        }
        discardCapturedInstallerOutput(hostInfo, transaction);
        if (retireRecord) {
            retireRecord(hostInfo, transaction.recordPathSmb(), transaction.recordPendingPathSmb());
        }
    }

    /**
     * Removes the installer output captured for the transaction.
     */
    private void discardCapturedInstallerOutput(HostInfo hostInfo,
                                                @N WindowsTransporterUpdate transaction) {
        // A null transaction is accepted and nothing is deleted.
        if (transaction == null) {
            return;
        }
        for (String outputName : transaction.installerOutputNames()) {
            deleteQuietly(hostInfo, transaction.productFolderSmb() + outputName);
        }
    }

    /**
     * Removes the control files of a previous update; its registry snapshots are removed only
     * when asked to, otherwise they are kept and reported.
     */
    private void discardPreviousControlFiles(HostInfo hostInfo,
                                             @N WindowsTransporterUpdate previous,
                                             boolean retireRegistrySnapshots) {
        if (previous == null) {
            return;
        }

        String targetFolderSmb = previous.productFolderSmb();
        deleteQuietly(hostInfo, targetFolderSmb + previous.manifestName());
        deleteQuietly(hostInfo, targetFolderSmb + previous.scriptName());
        deleteQuietly(hostInfo, targetFolderSmb + previous.batName());
        discardCapturedInstallerOutput(hostInfo, previous);
        // The caller passes stagingIsSpent here, so snapshots and the previous staged copy are
        // kept or removed under the same condition.
        if (!retireRegistrySnapshots) {
            logger.warn(LangRemoteDeploy.get("service.package.windows.transporter.registry.retained",
                    hostInfo.getHost(), previous.installLocation()));
            return;
        }
        for (String snapshotName : previous.registrySnapshotNames()) {
            deleteQuietly(hostInfo, targetFolderSmb + snapshotName);
        }
    }

    /**
     * Reports whether the staged copy could be removed.
     */
    private boolean discardStagedCopy(HostInfo hostInfo, WindowsTransporterUpdate transaction) {
        // Used on failure paths and after outcomes; only discardOrReport reads the result, to warn
        // when removal failed.
        try {
            deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, transaction.stagingFolderSmb()));
            return true;
        } catch (Throwable throwable) {
            logger.warn("Could not remove the staged transporter copy on " + hostInfo.getHost(), throwable);
            return false;
        }
    }

    /**
     * A failed delete is logged and reported, never thrown.
     */
    private boolean deleteQuietly(HostInfo hostInfo, String filePath) {
        // Only retireRecord acts on the result; everywhere else a leftover file is accepted.
        try {
            deploymentService.deleteFile(new DeleteFileRequest(hostInfo, filePath));
            return true;
        } catch (Throwable throwable) {
            logger.warn("Could not remove " + filePath, throwable);
            return false;
        }
    }

    /**
     * Keeps only the paths of the handler image.
     */
    List<String> filterHandlerImages(List<String> replaceablePaths) {
        // Example: .../transporter/bh.exe, .../transporter/lib/x.dll and
        // .../transporter/sub/BH.EXE keep the first and third, since the base name is compared
        // case-insensitively whatever the folder.
        return replaceablePaths.stream()
                               .filter(path -> HANDLER_IMAGE.equalsIgnoreCase(baseName(path)))
                               .collect(Collectors.toList());
    }

    private static String baseName(String path) {
        // Cuts after whichever of '/' and '\' comes last; with neither, lastIndexOf gives -1 and
        // the whole path is returned.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /**
     * Returns the entry name when the entry sits at the package root, otherwise an empty
     * string. Backslashes and leading "./" segments are folded first.
     */
    static String rootEntryName(String entryName) {
        // Example: .\bh.exe becomes ./bh.exe, then bh.exe, which is returned; sub/bh.exe returns
        // the empty string.
        String normalized = entryName.replace('\\', '/');
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        return normalized.indexOf('/') < 0 ? normalized : "";
    }

    private void assertNotLocked(HostInfo hostInfo, List<String> targetFilePaths)
            throws SmbDeploymentServiceException, WindowsDeploymentServiceException {
        // The lock test itself is done by the SMB service; any locked path aborts, and every
        // locked path is listed in the message.
        Set<String> lockedFilePaths = deploymentService.findLockedFiles(
                new FindLockedFilesRequest(hostInfo, targetFilePaths));
        if (!lockedFilePaths.isEmpty()) {
            throw new WindowsDeploymentServiceException(LangRemoteDeploy.get(
                    "service.package.windows.transporter.files.in.use", hostInfo.getHost(),
                    String.join(", ", lockedFilePaths)));
        }
    }

    /**
     * Lists the host paths of the package's executables and libraries that an update would
     * replace, or an empty list when no transporter folder exists yet.
     */
    private List<String> collectReplaceablePaths(HostInfo hostInfo, PackageOptions options) throws Exception {
        WindowsTransporterPackageOptions windowsTransporterPackageOptions = (WindowsTransporterPackageOptions) options;

        File packageFile = windowsTransporterPackageOptions.getPackageFile();
        // Anything but zip or 7z is refused before the entries are read.
        assertSupportedArchive(packageFile);

        List<String> entryNames = new ArrayList<>();
        List<String> excludedFolders = windowsTransporterPackageOptions.getExcludedFolders();

        // Both archive kinds feed the same collector, so the exclusion and extension rules are
        // identical.
        if (ZipUtils.isZip(packageFile)) {
            ZipUtils.processAllEntries(packageFile, (ZipInputStream zipInputStream, ZipEntry zipEntry) ->
                    collectReplaceablePath(entryNames, excludedFolders, zipEntry.isDirectory(), zipEntry.getName()));
        } else {
            SevenZipUtils.processAllEntries(packageFile, (sevenZFile, sevenZArchiveEntry) ->
                    collectReplaceablePath(entryNames, excludedFolders, sevenZArchiveEntry.isDirectory(),
                            sevenZArchiveEntry.getName()));
        }

        // Refuse an archive that lacks one of the required binaries at its root.
        for (String requiredEntryName : REQUIRED_PACKAGE_ENTRIES) {
            // Because rootEntryName folds ./ and backslashes, ./bh.exe satisfies the requirement
            // while bin/bh.exe does not.
            if (entryNames.stream().noneMatch(entryName -> requiredEntryName.equalsIgnoreCase(rootEntryName(entryName)))) {
                throw new FeatureNotSupportedException(LangRemoteDeploy.get(
                        "service.package.windows.transporter.incomplete.archive",
                        packageFile.getName(), requiredEntryName));
            }
        }

        String productName = windowsTransporterPackageOptions.getProductName();
        String targetFolderSmb = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", hostInfo.getHost(),
                productName);
        String transporterFolderSmb = targetFolderSmb + "transporter/";

        // Without an existing transporter folder there is nothing on the host that could be
        // locked.
        if (!deploymentService.checkFolder(new CheckFolderRequest(hostInfo, transporterFolderSmb))) {
            return Collections.emptyList();
        }
        // Archive entry names are appended unchanged, subfolders included, to the transporter
        // folder's SMB path.
        return entryNames.stream().map(entryName -> transporterFolderSmb + entryName).collect(Collectors.toList());
    }

    private void collectReplaceablePath(List<String> entryNames, @N List<String> excludedFolders,
                                        boolean isDirectory, String entryName) {
        // Directories and entries under excluded folders are dropped; the extension test
        // lower-cases the name, so BH.EXE and x.Dll both count.
        if (isDirectory || doSkipEntry(excludedFolders, isDirectory, entryName)) {
            return;
        }
        String lowerCaseEntryName = entryName.toLowerCase();
        if (PROBE_EXTENSIONS.stream().anyMatch(lowerCaseEntryName::endsWith)) {
            entryNames.add(entryName);
        }
    }

    /**
     * Only zip and 7z packages are accepted.
     */
    private void assertSupportedArchive(File packageFile) throws FeatureNotSupportedException {
        // Called from the update pre-checks, the space estimate and the upload; under the
        // pre-checks this exception becomes TargetUntouchedException.
        if (!ZipUtils.isZip(packageFile) && !SevenZipUtils.is7Zip(packageFile)) {
            throw new FeatureNotSupportedException(LangRemoteDeploy.get(
                    "service.package.windows.transporter.unknown.archive", packageFile.getName()));
        }
    }

    private QueryServiceStatusResponse queryTransporterService(HostInfo hostInfo)
            throws WindowsServiceControlException {
        return windowsServiceControl.queryServiceStatus(
                new QueryServiceStatusRequest(hostInfo, TRANSPORTER_SERVICE));
    }

    private boolean isTransporterServiceRunning(HostInfo hostInfo) throws WindowsServiceControlException {
        QueryServiceStatusResponse queryServiceStatusResponse = queryTransporterService(hostInfo);
        // Both installed and running are required; a stopped or absent service returns false.
        return queryServiceStatusResponse.isInstalled() && queryServiceStatusResponse.isRunning();
    }


    private void doInstall(
             HostInfo hostInfo, PackageOptions options,
             boolean uploadCertificate,
             ProgressListener pl) throws Exception {

        // Fresh-install pre-checks: drive reachable and free space at least the fixed floor;
        // unlike the staged update, the package size is not estimated.
        assertUploadAvailable(hostInfo);
        assertHasFreeSpace(hostInfo);

        WindowsTransporterPackageOptions windowsTransporterPackageOptions = (WindowsTransporterPackageOptions) options;

        String productName = windowsTransporterPackageOptions.getProductName();
        String host = hostInfo.getHost();

        String targetFolderSmb = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", host, productName);
        String transporterFolderSmb = targetFolderSmb + "transporter/";


        pl.assertNotStopped().report(15);
        // Uploads straight into the live transporter folder with CREATE and a service start; the
        // returned manifest is not used on this path.
        uploadPayload(hostInfo, targetFolderSmb, transporterFolderSmb, options, uploadCertificate,
                      SERVICE_MODE.CREATE, true, pl);

        pl.assertNotStopped().report(20);
        // removeFolderOnFailure is true, so a failed install script triggers removal of the
        // transporter folder.
        runInstallScript(hostInfo, targetFolderSmb, options, true, pl);
    }

    /**
     * Uploads dependencies, the package, the scripts, the icon and, where asked for, a
     * certificate, recording every uploaded file in the returned manifest.
     */
    private StagedPayloadManifest uploadPayload(HostInfo hostInfo, String targetFolderSmb,
                                                String destinationFolderSmb, PackageOptions options,
                                                boolean uploadCertificate, SERVICE_MODE serviceMode,
                                                boolean startTransporterService,
                                                ProgressListener pl) throws Exception {
        WindowsTransporterPackageOptions windowsTransporterPackageOptions =
                (WindowsTransporterPackageOptions) options;

        String host = hostInfo.getHost();

        StagedPayloadManifest manifest = new StagedPayloadManifest();

        logger.info(LangRemoteDeploy.get("service.windows.deploy.creating.folder", host, targetFolderSmb,
                                     destinationFolderSmb));
        // Both folders are created up front; for a fresh install the destination is the
        // transporter folder, for an update the staging folder.
        deploymentService.createFolder(new CreateFolderRequest(hostInfo, targetFolderSmb));
        deploymentService.createFolder(new CreateFolderRequest(hostInfo, destinationFolderSmb));
        // One header is rendered here and shared by the install and uninstall scripts; its update
        // flag is always false.
        String header = createScriptHeader(windowsTransporterPackageOptions, false, serviceMode, startTransporterService);

        logger.info(LangRemoteDeploy.get("service.windows.deploy.upload.dependencies", host));
        // Upload order: dependencies, package entries, install files, uninstall files, icon, then
        // the optional certificate; each file is added to the manifest as it is written.
        uploadDependencyFiles(hostInfo, destinationFolderSmb, options.getDependencies(), pl, manifest);

        logger.info(LangRemoteDeploy.get("service.windows.deploy.upload.package", host));
        uploadPackageFiles(hostInfo, destinationFolderSmb, options.getPackageFile(),
                windowsTransporterPackageOptions.getExcludedFolders(), pl, manifest);

        logger.info(LangRemoteDeploy.get("service.windows.deploy.upload.scripts", host));
        createInstallationScript(hostInfo, destinationFolderSmb, header, windowsTransporterPackageOptions, manifest);
        createUninstallationScript(hostInfo, destinationFolderSmb, header, windowsTransporterPackageOptions, manifest);
        // Icon failures are printed and swallowed, so they never abort the upload; the icon is
        // then absent from the manifest.
        uploadIcon(hostInfo, destinationFolderSmb, pl, manifest);

        if (uploadCertificate) {
            logger.info(LangRemoteDeploy.get("service.windows.deploy.upload.certificate", host));
            uploadCertificateFile(hostInfo, destinationFolderSmb, windowsTransporterPackageOptions, pl, manifest);
        }
        return manifest;
    }

    private void runInstallScript(HostInfo hostInfo, String targetFolderSmb, PackageOptions options,
                                  boolean removeFolderOnFailure, ProgressListener pl) throws Exception {
        WindowsTransporterPackageOptions windowsTransporterPackageOptions = (WindowsTransporterPackageOptions) options;
        String productName = windowsTransporterPackageOptions.getProductName();
        String host = hostInfo.getHost();
        // Windows path of the transporter folder, which the runner uses to locate install.bat.
        String transporterFolderWindows = getTransporterFolder(productName);

        InstallRunnerService installRunnerService = new InstallRunnerService(
                logger, loggerDump, this.deploymentService, this.windowsServiceControl);
        // The runner goes into the product folder, one level above the transporter folder.
        String installRunnerFolderSmb = targetFolderSmb;
        try {
            logger.info(LangRemoteDeploy.get("service.windows.deploy.upload.install.runner", host));
            installRunnerService.uploadInstallRunner(hostInfo, installRunnerFolderSmb, pl);

            RunScriptRequest runScriptRequest = new RunScriptRequest(windowsTransporterPackageOptions.getCompany())
                    .setScriptName(transporterFolderWindows + "\\" + INSTALL_BAT)
                    .setTimeout(INSTALL_TIMEOUT)
                    .setProductName(productName)
                    .setHostInfo(hostInfo)
                    .setTargetPath(installRunnerFolderSmb);
            logger.info(LangRemoteDeploy.get("service.windows.deploy.run.install.runner", host));
            RunScriptResponse runScriptResponse = installRunnerService.runScript(runScriptRequest);
            pl.report(90);
            ExitCodeInfo exitCodeInfo = runScriptResponse.getExitCodeInfo();
            // Success needs a SUCCESS runner result and a zero script exit code. Example: SUCCESS
            // with exit code 3 yields the command message carrying 3; any other runner result
            // yields the runner message.
            if (exitCodeInfo.getResult() != ExitCodeInfo.RESULT.SUCCESS
                    || exitCodeInfo.getScriptExitCode() != 0) {
                String errorMessage;
                if (exitCodeInfo.getResult() == ExitCodeInfo.RESULT.SUCCESS) {
                    errorMessage  = LangRemoteDeploy.get("service.package.windows.transporter.cannot.install.command",
                            exitCodeInfo.getScriptExitCode(), exitCodeInfo.getReason());
                } else {
                    errorMessage = LangRemoteDeploy.get("service.package.windows.transporter.cannot.install.runner",
                            exitCodeInfo.getResult(), exitCodeInfo.getReason());
                }
                // Only the transporter folder is removed, and the product folder only when that
                // leaves it empty. The runner sits in the product folder, so it goes first.
                if (removeFolderOnFailure) {
                    installRunnerService.deleteInstallRunner(hostInfo, installRunnerFolderSmb);
                    cleanupInstallFolder(hostInfo, installRunnerFolderSmb);
                }
                throw new WindowsDeploymentServiceException(errorMessage);
            }
        } finally {
            installRunnerService.deleteInstallRunner(hostInfo, installRunnerFolderSmb);
        }
    }

    private DetectOrInjectKeyResponse injectKey(
            EndpointInfo endpointInfoPrev, String username, String password,
            WindowsTransporterPackageOptions options) throws WindowsDeploymentServiceException {

        String host = endpointInfoPrev.getHostname();
        String productName = options.getProductName();
        String targetFolder = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", host, productName);
        String transporterFolder = targetFolder + "transporter/";
        String bhsvcIdFilePath = transporterFolder + "bhsvc.id";
        // A fresh CIFS endpoint is built from the same host, proxy and credentials, so
        // detectOrInjectKey accepts it.
        EndpointInfo endpointInfo = new EndpointInfo()
                                        .setOs(PackageDeploymentService.OS.WINDOWS)
                                        .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                                        .setHostname(host)
                                        .setTransporterHostProxyInfoDto(endpointInfoPrev.getTransporterHostProxyInfoDto())
                                        .setCredentials(new UsernamePasswordCredentials(username, password));

        // Inject-only keeps any id already in bhsvc.id and writes a new key in every case;
        // detection is skipped.
        DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                                                                     .setEndpointInfo(endpointInfo)
                                                                     .setTargetFile(bhsvcIdFilePath)
                                                                     .setDetectOnly(false)
                                                                     .setInjectOnly(true);
        return detectOrInjectKey(detectOrInjectKeyRequest);
    }

    private static String getTransporterFolder(String productName) {
        // Example: product P gives C:\Program Files\P\transporter.
        String targetFolder = MessageFormat.format("C:\\Program Files\\{0}", productName);
        return targetFolder + "\\transporter";
    }

    /**
     * @param repair true for an uninstall that precedes a repair re-install
     * @param destroying set to true if descendant processes might have left the installation in
     *                   an inconsistent state
     */
    private void doUninstall(HostInfo hostInfo, PackageOptions packageOptions,
                            boolean update,
                            boolean requireRemoved,
                            boolean repair,
                            ProgressListener pl,
                            boolean[] destroying) throws WindowsServiceControlException, IOException,
                                                         SmbDeploymentServiceException,
                                                         InterruptedException, WindowsDeploymentServiceException {
        WindowsTransporterPackageOptions windowsTransporterPackageOptions = (WindowsTransporterPackageOptions) packageOptions;
        String productName = windowsTransporterPackageOptions.getProductName();
        String targetFolderSmb = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", hostInfo.getHost(), productName);
        String transporterFolderSmb = targetFolderSmb + "transporter/";
        String transporterFolderWindows =  getTransporterFolder(productName);

        // No transporter folder means nothing to uninstall, and the call returns without error.
        boolean hasTransporterFolder = deploymentService.checkFolder(new CheckFolderRequest(hostInfo,
                                                                     transporterFolderSmb));
        if (!hasTransporterFolder) {
            logger.info(LangRemoteDeploy.get("service.windows.deploy.folder.does.not.exist"));
            return;
        }

        // A repair must not remove a transporter service that is running.
        if (repair && isTransporterServiceRunning(hostInfo)) {
            // On the deploy path this is caught by deployWindowsTransporter and answered with
            // ALREADY_EXIST.
            throw new ServiceRunningException(LangRemoteDeploy
                    .get("service.windows.deploy.repair.service.healthy", hostInfo.getHost()));
        }

        // The service is deleted before the uninstall script runs; from here on the installation
        // may be altered, which the flag records.
        deleteTransporterService(hostInfo, requireRemoved, repair, destroying);

        // The uninstall script is re-rendered from the current options and uploaded into the
        // transporter folder, without a manifest.
        String header = createScriptHeader(windowsTransporterPackageOptions, update, SERVICE_MODE.CREATE, true);
        createUninstallationScript(hostInfo, transporterFolderSmb, header, windowsTransporterPackageOptions, null);

        InstallRunnerService installRunnerService = new InstallRunnerService(logger, loggerDump,
                                                                            this.deploymentService,
                                                                            this.windowsServiceControl);
        // The runner goes into the product folder, as for install.
        String installRunnerFolderSmb = targetFolderSmb;
        try {
            installRunnerService.uploadInstallRunner(hostInfo, installRunnerFolderSmb, pl);
            RunScriptRequest runScriptRequest = new RunScriptRequest(windowsTransporterPackageOptions.getCompany())
                                                        .setScriptName(transporterFolderWindows + "\\" + UNINSTALL_BAT)
                                                        .setTimeout(UNINSTALL_TIMEOUT)
                                                        .setProductName(productName)
                                                        .setHostInfo(hostInfo)
                                                        .setTargetPath(installRunnerFolderSmb);
            RunScriptResponse runScriptResponse;
            try {
                runScriptResponse = installRunnerService.runScript(runScriptRequest);
            } catch (Throwable t) {
                // A thrown runner error leaves it unknown whether the script ran, so the
                // installation is flagged before rethrowing.
                destroying[0] = true;
                throw t;
            }
            ExitCodeInfo exitCodeInfo = runScriptResponse.getExitCodeInfo();
            // Only CANNOT_RUN_INSTALL_RUNNER shows the script never started; every other result
            // flags possible damage.
            if (exitCodeInfo.getResult() != ExitCodeInfo.RESULT.CANNOT_RUN_INSTALL_RUNNER) {
                destroying[0] = true;
            }
            // Example: CANNOT_RUN_INSTALL_RUNNER with requireRemoved false is tolerated and the
            // exit code alone decides; with requireRemoved true it fails.
            boolean result = exitCodeInfo.getResult() == ExitCodeInfo.RESULT.SUCCESS
                     || ((exitCodeInfo.getResult() == ExitCodeInfo.RESULT.CANNOT_RUN_INSTALL_RUNNER)
                         && !requireRemoved);
            if (!result || exitCodeInfo.getScriptExitCode() != 0) {
                String errorMessage;
                if (exitCodeInfo.getResult() == ExitCodeInfo.RESULT.SUCCESS) {
                    errorMessage = LangRemoteDeploy.get("service.package.windows.transporter.cannot.uninstall.command",
                            exitCodeInfo.getScriptExitCode(), exitCodeInfo.getReason());
                } else {
                    errorMessage = LangRemoteDeploy.get("service.package.windows.transporter.cannot.uninstall.runner",
                            exitCodeInfo.getResult(), exitCodeInfo.getReason());
                }
                throw new WindowsDeploymentServiceException(errorMessage);
            }
        } finally {
            installRunnerService.deleteInstallRunner(hostInfo, installRunnerFolderSmb);
        }

        // Removes the product folder only when it is empty; errors are printed, not thrown.
        deleteProductFolderIfEmpty(hostInfo, targetFolderSmb);
    }

    /**
     * Marks the installation as possibly damaged once the service was deleted or its deletion
     * could not be confirmed.
     */
    void deleteTransporterService(HostInfo hostInfo, boolean requireRemoved, boolean repair,
                                  boolean[] destroying) throws WindowsServiceControlException {
        boolean deleted;
        try {
            // Deletes bhsvc, demanding its absence afterwards when requireRemoved is set and
            // refusing a running service on a repair.
            deleted = windowsServiceControl.deleteService(
                    new DeleteServiceRequest(hostInfo, TRANSPORTER_SERVICE, true)
                            .setRequireAbsent(requireRemoved)
                            .setRefuseIfRunning(repair));
        } catch (ServiceDeleteNotConfirmedException e) {
            // The deletion could not be confirmed, so the service may already be gone; the flag is
            // set before rethrowing.
            destroying[0] = true;
            throw e;
        }
        // A false return leaves the flag as it was.
        if (deleted) {
            destroying[0] = true;
        }
    }

    private void cleanupInstallFolder(HostInfo hostInfo, String targetFolderSmb) {
        try {
            String transporterFolderSmb = targetFolderSmb + "transporter/";
            // Transporter folder first, then the product folder if that leaves it empty; SMB
            // errors are printed and swallowed.
            deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, transporterFolderSmb));
            deleteProductFolderIfEmpty(hostInfo, targetFolderSmb);
        } catch (SmbDeploymentServiceException e) {
            e.printStackTrace();
        }
    }

    private void deleteProductFolderIfEmpty(HostInfo hostInfo, String targetFolderSmb) {
        try {
            boolean productFolderIsEmpty = deploymentService.checkEmptyFolder(
                                           new CheckFolderRequest(hostInfo, targetFolderSmb));
            if (productFolderIsEmpty) {
                deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, targetFolderSmb));
            }
        } catch (SmbDeploymentServiceException e) {
            e.printStackTrace();
        }
    }

    private void uploadIcon(final HostInfo hostInfo,
                            String targetFolderSmb,
                            ProgressListener pl,
                            @N StagedPayloadManifest manifest) {
        try {
            byte[] iconFile = readResourceAsBytes(ICON_FILE_RESOURCE);
            uploadBytes(hostInfo, targetFolderSmb, ICON_FILE, iconFile, manifest);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void uploadBytes(HostInfo hostInfo, String folder, String fileName, byte[] content,
                             @N StagedPayloadManifest manifest)
            throws IOException, SmbDeploymentServiceException {
        // The entry is recorded only after the stream closed without error, so a failed write adds
        // no manifest entry.
        try (OutputStream outputStream = deploymentService.createFile(
                new CreateFileRequest(hostInfo, folder + fileName))) {
            outputStream.write(content);
        }
        // The size recorded is the number of bytes written.
        record(manifest, fileName, content.length, sha256(content));
    }

    private void copyRecording(InputStream sourceStream, OutputStream targetStream, String relativePath,
                               @N StagedPayloadManifest manifest, ProgressListener pl)
            throws IOException, ExecutionStoppedException {
        // Hashes the bytes as they stream through DigestInputStream, so each file is read once for
        // copy, count and hash.
        MessageDigest digest = newDigest();
        long size = StreamUtils.copyStreamCounted(new DigestInputStream(sourceStream, digest), targetStream, pl);
        // A stop request raised by the end of the copy keeps the entry out of the manifest.
        pl.assertNotStopped();
        record(manifest, relativePath, size, Utils.bytesToHex(digest.digest()));
    }

    private static void record(@N StagedPayloadManifest manifest, String relativePath, long size, String sha256) {
        // A null manifest means the caller does not track files, as for the uninstall upload and
        // the update control files.
        if (manifest != null) {
            manifest.add(relativePath, size, sha256);
        }
    }

    private static String sha256(byte[] content) {
        // Hex of the SHA-256 of the whole array, the same encoding copyRecording uses, so manifest
        // values agree across both upload paths.
        return Utils.bytesToHex(newDigest().digest(content));
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance(DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            // Mandated by every Java platform - unreachable in practice.
            throw new IllegalStateException(DIGEST_ALGORITHM + " is not available", e);
        }
    }

    private static byte[] readResourceAsBytes(String resourceName) throws IOException {
        // Reads a classpath resource fully into memory; used for the binary icon.
        try (InputStream inputStream = StreamUtils.getResourceAsStream(resourceName);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            StreamUtils.copyStream(inputStream, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        }
    }

    private String createScriptHeader(WindowsTransporterPackageOptions windowsTransporterPackageOptions,
                                      boolean update, SERVICE_MODE serviceMode,
                                      boolean startTransporterService) throws IOException {
        // The header template is a MessageFormat pattern, so literal braces and apostrophes in
        // header.ps1 must follow MessageFormat quoting.
        String header = StreamUtils.readResourceAsString(SCRIPT_HEADER);
        String productName = windowsTransporterPackageOptions.getProductName();
        String productUuid = windowsTransporterPackageOptions.getProductUuid();
        String supportEmail = windowsTransporterPackageOptions.getSupportEmail();
        String websiteUrl = windowsTransporterPackageOptions.getWebsiteUrl();
        String productVersion = windowsTransporterPackageOptions.getVersion();
        String company = windowsTransporterPackageOptions.getCompanyFull();
        String targetFolder = MessageFormat.format("C:\\Program Files\\{0}", productName);
        String transporterFolder = targetFolder + "\\transporter";
        String port = Integer.toString(windowsTransporterPackageOptions.getPort());
        // The number pattern has no grouping, so port 8443 and range 9000 to 9100 give
        // "8443","9000-9100" rather than 8,443.
        String portsFirewall = MessageFormat.format("\"{0,number,##########}\",\"{1,number,##########}-{2,number,##########}\"",
                windowsTransporterPackageOptions.getPort(),
                windowsTransporterPackageOptions.getDataPortRangeStart(),
                windowsTransporterPackageOptions.getDataPortRangeEnd());
        String serviceDescription = LangRemoteDeploy.get(
                "service.package.windows.transporter.service.description", productName);
        String serviceDisplayName = MessageFormat.format("{0} Transporter", productName);
        // Single-value header arguments: success codes of the first dependency only, and optional
        // only when every dependency is optional.
        String dependencySuccessCodes = collectDependencySuccessCodes(windowsTransporterPackageOptions);
        boolean optionalDependency = isOptionalDependency(windowsTransporterPackageOptions);

        // Twenty-three positional arguments, {0} to {22}, whose order must match header.ps1;
        // registry names pass through toJavaPrefsName.
        String scriptHeader = endLine(MessageFormat.format(header,
                productName,
                productUuid,
                supportEmail,
                websiteUrl,
                productVersion,
                company,
                targetFolder,
                transporterFolder,
                REGISTRY_FILE,
                UNINSTALL_SCRIPT,
                toJavaPrefsName(productUuid),
                toJavaPrefsName("InstallerHive"),
                port,
                portsFirewall,
                TRANSPORTER_SERVICE,
                serviceDisplayName,
                TRANSPORTER_SERVICE_BINARY,
                serviceDescription,
                ICON_FILE,
                String.valueOf(update),
                String.valueOf(optionalDependency),
                dependencySuccessCodes,
                String.valueOf(windowsTransporterPackageOptions.isSkipVcRedist())));

        // Three PowerShell variables follow the template. Example: CREATE with a service start
        // appends $ServiceMode = "create" and $SkipStartTransporterService = $false, then the
        // policy table.
        return scriptHeader
                + "$ServiceMode = \"" + serviceMode.getScriptValue() + "\"\r\n"
                + "$SkipStartTransporterService = " + (startTransporterService ? "$false" : "$true") + "\r\n"
                + "$DependencyPolicy = " + renderDependencyPolicy(windowsTransporterPackageOptions) + "\r\n";
    }

    private String renderDependencyPolicy(WindowsTransporterPackageOptions windowsTransporterPackageOptions) {
        List<Dependency> dependencies = windowsTransporterPackageOptions.getDependencies();
        // No dependencies renders an empty PowerShell hashtable, @{}.
        if (dependencies == null || dependencies.isEmpty()) {
            return "@{}";
        }
        StringBuilder policy = new StringBuilder("@{");
        for (Dependency dependency : dependencies) {
            // A separator goes before every entry except the first.
            if (policy.length() > "@{".length()) {
                policy.append("; ");
            }
            // Example: a.exe with codes 0 and 3010, optional, then b'x.msi with no codes,
            // required, give @{'a.exe' = @{SuccessOn = @(0, 3010); Optional = $true}; 'b''x.msi' =
            // @{SuccessOn = @(0); Optional = $false}}; quotes are doubled for PowerShell
            // single-quoted strings.
            String successOn = dependency.getSuccessOn() == null
                               ? DEFAULT_SUCCESS_CODE
                               : Arrays.stream(dependency.getSuccessOn())
                                       .mapToObj(String::valueOf)
                                       .collect(Collectors.joining(", "));
            policy.append('\'')
                  .append(dependency.getFile().getName().replace("'", "''"))
                  .append("' = @{SuccessOn = @(")
                  .append(successOn)
                  .append("); Optional = ")
                  .append(dependency.isOptional() ? "$true" : "$false")
                  .append('}');
        }
        return policy.append('}').toString();
    }

    private static String endLine(String text) {
        // Adds CRLF only when the text does not already end in \n, so a template ending in LF
        // keeps its own line ending.
        return text.endsWith("\n") ? text : text + "\r\n";
    }

    private String collectDependencySuccessCodes(WindowsTransporterPackageOptions windowsTransporterPackageOptions) {
        String dependencySuccessCodes = DEFAULT_SUCCESS_CODE;
        List<Dependency> dependencies = windowsTransporterPackageOptions.getDependencies();
        // Only the first dependency's codes are used, each quoted: 0 and 3010 give "0", "3010";
        // without codes the default is an unquoted 0.
        if (dependencies != null && !dependencies.isEmpty() && dependencies.get(0).getSuccessOn() != null) {
            int[] successCodeArray = dependencies.get(0).getSuccessOn();
            dependencySuccessCodes = Arrays.stream(successCodeArray)
                    .mapToObj(s -> "\"" + s + "\"")
                    .collect(Collectors.joining(", "));
        }
        return dependencySuccessCodes;
    }

    private boolean isOptionalDependency(WindowsTransporterPackageOptions windowsTransporterPackageOptions) {
        // Starts true and ANDs each flag, so an empty list gives true and a single required
        // dependency gives false; the list must not be null.
        boolean optionalDependency = true;
        List<Dependency> dependencies = windowsTransporterPackageOptions.getDependencies();
        for (Dependency dependency : dependencies) {
            optionalDependency &= dependency.isOptional();
        }
        return optionalDependency;
    }

    private void createUninstallationScript(final HostInfo hostInfo, String targetFolderPath, String header,
                                            WindowsTransporterPackageOptions windowsTransporterPackageOptions,
                                            @N StagedPayloadManifest manifest)
            throws IOException, SmbDeploymentServiceException {

        String uninstallBat = StreamUtils.readResourceAsString(UNINSTALL_BAT_RESOURCE);
        // The bat template's {0} is the Windows transporter folder.
        uninstallBat = MessageFormat.format(uninstallBat, getTransporterFolder(windowsTransporterPackageOptions.getProductName()));
        uploadBytes(hostInfo, targetFolderPath, UNINSTALL_BAT, uninstallBat.getBytes(), manifest);

        // Header bytes first, then the uninstall body, so the body runs after the header's
        // variable assignments.
        byte[] uninstallScriptBody = concat(
                header.getBytes(),
                StreamUtils.readResourceAsString(UNINSTALL_SCRIPT_RESOURCE).getBytes());
        uploadBytes(hostInfo, targetFolderPath, UNINSTALL_SCRIPT, uninstallScriptBody, manifest);
    }

    private void createInstallationScript(final HostInfo hostInfo, String targetFolderPath, String header,
                                          WindowsTransporterPackageOptions windowsTransporterPackageOptions,
                                          @N StagedPayloadManifest manifest)
            throws IOException, SmbDeploymentServiceException {

        String installBat = StreamUtils.readResourceAsString(INSTALL_BAT_RESOURCE);

        installBat = MessageFormat.format(installBat, getTransporterFolder(windowsTransporterPackageOptions.getProductName()));
        uploadBytes(hostInfo, targetFolderPath, INSTALL_BAT, installBat.getBytes(), manifest);

        byte[] installScriptBody = concat(
                header.getBytes(),
                StreamUtils.readResourceAsString(INSTALL_SCRIPT_RESOURCE).getBytes());
        uploadBytes(hostInfo, targetFolderPath, INSTALL_SCRIPT, installScriptBody, manifest);


        String productName = windowsTransporterPackageOptions.getProductName();
        String productUuid = windowsTransporterPackageOptions.getProductUuid();
        String productVersion = windowsTransporterPackageOptions.getVersion();

        String regFileContent = StreamUtils.readResourceAsString(INSTALL_REGISTRY_RESOURCE);
        // Example: InstallerHive encodes to /Installer/Hive, and a lowercase uuid passes
        // unchanged, giving /Installer/Hive\<uuid>.
        String regFileRoot = toJavaPrefsName("InstallerHive") + "\\" + toJavaPrefsName(productUuid);
        String regFileInstallTypeUuid = toJavaPrefsName(
                windowsTransporterPackageOptions.getProductInstallTypeUuid());
        String regFileProductFolder = MessageFormat.format("C:\\Program Files\\{0}", productName);
        regFileProductFolder = toJavaPrefsName(regFileProductFolder);

        // Five arguments fill install.reg: root key, install-type uuid, product folder, product
        // name and version, all encoded.
        String content = MessageFormat.format(regFileContent,
                regFileRoot,
                regFileInstallTypeUuid,
                regFileProductFolder,
                toJavaPrefsName(productName),
                toJavaPrefsName(productVersion));

        byte[] contentBytes = content.getBytes();
        uploadBytes(hostInfo, targetFolderPath, REGISTRY_FILE, contentBytes, manifest);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // copyOf pads with zeros to the joined length, then the second array overwrites the tail.
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    private void uploadPackageFiles(final HostInfo hostInfo, String targetFolderPath, File packageFile,
                                    @N List<String> excludedFolders, ProgressListener pl,
                                    @N StagedPayloadManifest manifest)
            throws Exception {
        // One budget per package: time spent waiting on one locked file reduces what later files
        // may wait.
        LockWaitBudget lockWaitBudget = new LockWaitBudget(UPLOAD_LOCK_BUDGET);
        assertSupportedArchive(packageFile);
        if (ZipUtils.isZip(packageFile)) {
            uploadZip(hostInfo, targetFolderPath, packageFile, excludedFolders, pl, lockWaitBudget, manifest);
        } else {
            upload7Zip(hostInfo, targetFolderPath, packageFile, excludedFolders, pl, lockWaitBudget, manifest);
        }
    }

    private void uploadZip(HostInfo hostInfo, String targetFolderPath, File packageFile,
                           List<String> excludedFolders,
                           ProgressListener pl, LockWaitBudget lockWaitBudget,
                           @N StagedPayloadManifest manifest) throws Exception {
        // Entries stream in archive order; each target path is the destination folder plus the raw
        // entry name, and directory entries become folders.
        ZipUtils.processAllEntries(packageFile, (ZipInputStream zipInputStream, ZipEntry zipEntry) -> {
            pl.assertNotStopped();
            String entryName = zipEntry.getName();
            if (doSkipEntry(excludedFolders, zipEntry.isDirectory(), entryName)) {
                return;
            }

            String targetFilePath = targetFolderPath + entryName;
            if (zipEntry.isDirectory()) {
                deploymentService.createFolder(new CreateFolderRequest(hostInfo, targetFilePath));
            } else {
                try (OutputStream outputStream = createFileWaitingForLock(hostInfo, targetFilePath, pl, lockWaitBudget)) {
                    // The zip stream stays open for the following entries; only the remote output
                    // stream is closed per entry.
                    copyRecording(new BufferedInputStream(zipInputStream), outputStream, entryName, manifest, pl);
                }
            }
        });
    }

    private void upload7Zip(HostInfo hostInfo,
                            String targetFolderPath,
                            File packageFile,
                            List<String> excludedFolders,
                            ProgressListener pl,
                            LockWaitBudget lockWaitBudget,
                            @N StagedPayloadManifest manifest) throws Exception {
        SevenZipUtils.processAllEntries(packageFile, (SevenZFile sevenZFile, SevenZArchiveEntry entry) -> {
            pl.assertNotStopped();
            String entryName = entry.getName();
            if (doSkipEntry(excludedFolders, entry.isDirectory(), entryName)) {
                return;
            }

            String targetFilePath = targetFolderPath + entryName;
            if (entry.isDirectory()) {
                deploymentService.createFolder(new CreateFolderRequest(hostInfo, targetFilePath));
            } else {
                // Each 7z entry gets its own input stream, closed together with the output after
                // the copy.
                try (OutputStream outputStream = createFileWaitingForLock(hostInfo, targetFilePath, pl, lockWaitBudget);
                     InputStream sourceStream = new BufferedInputStream(sevenZFile.getInputStream(entry))) {
                    copyRecording(sourceStream, outputStream, entryName, manifest, pl);
                }
            }
        });
    }

    /**
     * Retries a create that fails with a sharing violation until the shared lock-wait budget
     * is used up; the time spent waiting is charged to the budget.
     */
    private OutputStream createFileWaitingForLock(HostInfo hostInfo, String targetFilePath, ProgressListener pl,
                                                  LockWaitBudget lockWaitBudget) throws Exception {
        // Zero marks "not waited yet"; the clock starts at the first sharing violation, not at the
        // first attempt.
        long waitingSince = 0L;
        try {
            for (;;) {
                pl.assertNotStopped();
                try {
                    return deploymentService.createFile(new CreateFileRequest(hostInfo, targetFilePath));
                } catch (Throwable throwable) {
                    // Only sharing violations are retried; any other failure is rethrown at once.
                    if (!SmbUtils.isSharingViolationException(throwable)) {
                        throw throwable;
                    }
                    if (waitingSince == 0L) {
                        waitingSince = System.nanoTime();
                        logger.info(LangRemoteDeploy.get("service.package.windows.transporter.file.in.use.waiting",
                                hostInfo.getHost(), targetFilePath));
                    }
                    // Example: a 120000 ms budget with 7000 ms already waited on this file leaves
                    // 113000, so the next pause is 5000; with 3000 left the pause is 3000, and at
                    // zero the violation is rethrown.
                    long remainingMillis = lockWaitBudget.remainingMillis() - elapsedMillis(waitingSince);
                    if (remainingMillis <= 0) {
                        throw throwable;
                    }
                    Thread.sleep(Math.min(UPLOAD_LOCK_RETRY_WAIT, remainingMillis));
                }
            }
        } finally {
            // Waiting time is charged whether the create succeeded, ran out of budget or was
            // stopped.
            if (waitingSince != 0L) {
                lockWaitBudget.consume(elapsedMillis(waitingSince));
            }
        }
    }

    private static long elapsedMillis(long sinceNanos) {
        // Measured with nanoTime, so changes to the wall clock do not affect the waited time.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - sinceNanos);
    }

    /**
     * Time left for waiting on locked files while the entries of one package are uploaded.
     */
    private static final class LockWaitBudget {
        private long remainingMillis;

        LockWaitBudget(long budgetMillis) {
            this.remainingMillis = budgetMillis;
        }

        long remainingMillis() {
            return remainingMillis;
        }

        void consume(long waitedMillis) {
            // Can drop below zero after a long wait; createFileWaitingForLock treats any
            // non-positive remainder as spent.
            remainingMillis -= waitedMillis;
        }
    }



    private boolean doSkipEntry(List<String> excludedFolders,
                                boolean isDirectory,
                                String entryName) {
        // No exclusions means nothing is skipped.
        if (excludedFolders == null || excludedFolders.isEmpty()) {
            return false;
        }

        // Only the first path segment, split on '/', is compared with the excluded names. Example
        // with exclusion logs: logs/a.txt and the directory logs are skipped, a plain file named
        // logs and data/logs/a.txt are not.
        String directEntryFolder = null;
        int firstSeparator = entryName.indexOf("/");
        if (firstSeparator < 0) {
            if (isDirectory) {
                directEntryFolder = entryName;
            }
        } else {
            directEntryFolder = entryName.substring(0, firstSeparator);
        }
        if ((directEntryFolder != null) && (excludedFolders.contains(directEntryFolder))) {
            return true;
        }

        return false;
    }

    private void uploadDependencyFiles(final HostInfo hostInfo,
                                       String targetFolderPath,
                                       List<Dependency> dependencies,
                                       ProgressListener pl,
                                       @N StagedPayloadManifest manifest)
            throws IOException, SmbDeploymentServiceException, ExecutionStoppedException {
        String targetFilePath;
        // Each dependency lands under its own file name directly in the destination folder,
        // without lock waiting; the list must not be null.
        for (Dependency dependency: dependencies) {
            String fileName = dependency.getFile().getName();
            targetFilePath = targetFolderPath + fileName;
            try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(dependency.getFile().toPath()));
                 OutputStream outputStream = deploymentService.createFile(
                         new CreateFileRequest(hostInfo, targetFilePath))) {
                copyRecording(inputStream, outputStream, fileName, manifest, pl);
            }
        }
    }

    private void uploadCertificateFile(final HostInfo hostInfo,
                                       String targetFolderPath,
                                       WindowsTransporterPackageOptions windowsTransporterPackageOptions,
                                       ProgressListener pl,
                                       @N StagedPayloadManifest manifest)
            throws IOException, SmbDeploymentServiceException, WindowsServiceControlException {
        String subject = MessageFormat.format("{0} Transporter", windowsTransporterPackageOptions.getProductName());
        String issuer = MessageFormat.format("{0} Transporter", windowsTransporterPackageOptions.getProductName());
        // Subject and issuer are the same name, such as P Transporter; only the PEM text is
        // uploaded, as certificate.pem.
        CertificatePair certificatePair = DeployUtils.generateCertificate(subject, issuer);

        byte[] pemContent = certificatePair.getPem().getBytes();
        uploadBytes(hostInfo, targetFolderPath, "certificate.pem", pemContent, manifest);
    }

    private void assertUploadAvailable(final HostInfo hostInfo) throws SmbDeploymentServiceException {
        String targetDriveSmb = MessageFormat.format("smb://{0}/C$/", hostInfo.getHost());
        // Reachability is tested by the call itself; the returned flag is not used, so only an
        // exception from checkFile stops the caller.
        deploymentService.checkFile(new CheckFileRequest(hostInfo, targetDriveSmb));
    }

    private void assertHasFreeSpace(final HostInfo hostInfo) throws SmbDeploymentServiceException {
        String targetDriveSmb = MessageFormat.format("smb://{0}/C$/", hostInfo.getHost());
        long freeSpace = deploymentService.getFreeSpace(new GetFreeSpaceRequest(hostInfo, targetDriveSmb));
        // Compares against the fixed floor only and reports free and required sizes in the
        // message.
        if (freeSpace < RemoteDeployConstants.WINDOWS_MIN_FREE_SPACE_BYTES.intValue()) {
            throw new SmbDeploymentServiceException(LangRemoteDeploy.get(
                    "service.package.windows.free.space", hostInfo.getHost(),
                    RenderingUtils.prettyBytes(freeSpace), RenderingUtils.prettyBytes(
                            RemoteDeployConstants.WINDOWS_MIN_FREE_SPACE_BYTES.longValue())));
        }
    }


    @Override
    public DetectProductResponse detect(DetectProductRequest detectProductRequest) throws WindowsDeploymentServiceException {
        // Both detect variants throw; this class supports key detection and OS-version detection
        // only.
        throw new FeatureNotSupportedException("Windows transporter detection is not supported");
    }

    @Override
    public SimpleDetectProductResponse detect(SimpleDetectProductRequest simpleDetectProductRequest) throws WindowsDeploymentServiceException {
        throw new FeatureNotSupportedException("Windows transporter detection is not supported");
    }

    @Override
    public void uninstall(UninstallPackageRequest uninstallPackageRequest) throws WindowsDeploymentServiceException {
        try {
            EndpointInfo endpointInfo = uninstallPackageRequest.getEndpoint();

            String host = endpointInfo.getHostname();
            String username = ((UsernamePasswordCredentials) endpointInfo.getCredentials()).getUser();
            String password = ((UsernamePasswordCredentials) endpointInfo.getCredentials()).getPassword();

            HostInfo hostInfo = new HostInfo(host, username, password,
                    endpointInfo.getTransporterHostProxyInfoDto(), HostInfo.OS_TYPE.WINDOWS);
            // Plain uninstall: no update header, the service need not be removed, no repair check;
            // the damage flag array is not read afterwards.
            doUninstall(hostInfo, uninstallPackageRequest.getOptions(), false, false, false,
                        uninstallPackageRequest.getProgressListener(), new boolean[1]);
        } catch (Exception e) {
            throw new WindowsDeploymentServiceException(e);
        }
    }


    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest detectOrInjectKeyRequest) throws WindowsDeploymentServiceException {
        try {
            EndpointInfo endpointInfo = detectOrInjectKeyRequest.getEndpointInfo();

            if (!PackageDeploymentService.ENDPOINT_TYPE.CIFS.equals(endpointInfo.getEndpointType())) {
                throw new FeatureNotSupportedException("non-CIFS deployment is not supported");
            }

            String host = endpointInfo.getHostname();
            String username = ((UsernamePasswordCredentials) endpointInfo.getCredentials()).getUser();
            String password = ((UsernamePasswordCredentials) endpointInfo.getCredentials()).getPassword();
            HostInfo hostInfo = new HostInfo(host, username, password, endpointInfo.getTransporterHostProxyInfoDto(), HostInfo.OS_TYPE.WINDOWS);

            byte[] id = null;
            byte[] key = null;
            DetectOrInjectKeyResponse.RESULT result = DetectOrInjectKeyResponse.RESULT.NOT_EXIST;
            // The file path comes from the request; injectKey points it at transporter/bhsvc.id.
            String bhsvcIdFilePath = detectOrInjectKeyRequest.getTargetFile();


            // With no file the result stays NOT_EXIST and no id is known, so a call that is not
            // detect-only generates both id and key.
            if (deploymentService.checkFile(new CheckFileRequest(hostInfo, bhsvcIdFilePath))) {
                byte[] fileContent = deploymentService.downloadFileAsByteArray(new DownloadFileRequest(hostInfo, bhsvcIdFilePath));
                // Detect mode: an id plus key is reported as ALREADY_EXIST with that key; an id
                // alone is kept for injection.
                if (!detectOrInjectKeyRequest.isInjectOnly()) {
                    if (DeployUtils.containsIdAndKey(fileContent)) {
                        key = DeployUtils.extractKey(fileContent);
                        result = DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST;
                    } else if (DeployUtils.containsId(fileContent)) {
                        id = DeployUtils.extractId(fileContent);
                    }
                } else {
                    id = DeployUtils.extractId(fileContent);//need to keep the old id and inject the key.
                }
            }

            // Returns without writing when a key was found or only detection was asked. Example:
            // detect-only on a file holding only an id returns NOT_EXIST.
            if (key != null || detectOrInjectKeyRequest.isDetectOnly()) {
                return new DetectOrInjectKeyResponse(result, DeployUtils.encodeHex(key));
            }

            //At this point, the bhsvc.id contains only ID or ID is not available.
            //We will generate and inject (or inject ID only) only if detectOnly flag is false.
            if (id == null) {
                id = DeployUtils.generateId();
            }
            // The key is derived from the id's string form and a freshly generated password, then
            // written back together with the id.
            key = EncryptionUtils.generatePresharedKey(DeployUtils.convertIdByteToString(id), DeployUtils.generatePassword());
            byte[] idAndKey = DeployUtils.concatIdAndKey(id, key);
            deploymentService.uploadFile(new UploadFileRequest(hostInfo, bhsvcIdFilePath,
                    new ByteArrayInputStream(idAndKey), null));
            result = DetectOrInjectKeyResponse.RESULT.INJECTED;
            // After the write the transporter service is stopped and started again before INJECTED
            // is returned.
            restartTransporterService(hostInfo);
            return new DetectOrInjectKeyResponse(result, DeployUtils.encodeHex(key));
        } catch (Throwable throwable) {
            throw new WindowsDeploymentServiceException(throwable);
        }
    }

    @Override
    public DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest detectOsVersionRequest) throws WindowsDeploymentServiceException {
        EndpointInfo endpointInfo = detectOsVersionRequest.getEndpointInfo();

        String host = endpointInfo.getHostname();
        String username = ((UsernamePasswordCredentials) endpointInfo.getCredentials()).getUser();
        String password = ((UsernamePasswordCredentials) endpointInfo.getCredentials()).getPassword();
        HostInfo hostInfo = new HostInfo(host, username, password, endpointInfo.getTransporterHostProxyInfoDto(), HostInfo.OS_TYPE.WINDOWS);

        // Works in a temporary nkv_temp folder on C$ that the finally block removes whatever the
        // outcome.
        String targetFolderSmb = MessageFormat.format("smb://{0}/C$/", host) + "nkv_temp/";
        InstallRunnerService installRunnerService = new InstallRunnerService(
                logger, loggerDump, this.deploymentService, this.windowsServiceControl);
        try {
            assertUploadAvailable(hostInfo);
            assertHasFreeSpace(hostInfo);
            deploymentService.createFolder(new CreateFolderRequest(hostInfo, targetFolderSmb));
            String scriptResource = RESOURCE_SCRIPTING_PHYSICAL_FOLDER + DETECT_OS_VERSION_BAT;
            try (InputStream inputStream = StreamUtils.getResourceAsStream(scriptResource)) {
                deploymentService.uploadFile(new UploadFileRequest(hostInfo, targetFolderSmb + DETECT_OS_VERSION_BAT, inputStream, null));
            }
            installRunnerService.uploadInstallRunner(hostInfo, targetFolderSmb, null);
            // The script path is the Windows form of the same folder, and the timeout equals the
            // install timeout.
            RunScriptRequest runScriptRequest = new RunScriptRequest(detectOsVersionRequest.getRequesterInfo().getCompany())
                                                        .setScriptName("C:\\nkv_temp\\" + DETECT_OS_VERSION_BAT)
                                                        .setTimeout(INSTALL_TIMEOUT)
                                                        .setHostInfo(hostInfo)
                                                        .setTargetPath(targetFolderSmb);
            RunScriptResponse runScriptResponse = installRunnerService.runScript(runScriptRequest);
            ExitCodeInfo exitCodeInfo = runScriptResponse.getExitCodeInfo();
            if (exitCodeInfo.getResult() != ExitCodeInfo.RESULT.SUCCESS
                    || exitCodeInfo.getScriptExitCode() != 0) {
                String errorMessage;
                if (exitCodeInfo.getResult() == ExitCodeInfo.RESULT.SUCCESS) {
                    errorMessage = LangRemoteDeploy.get("service.package.windows.transporter.cannot.detect.command",
                            exitCodeInfo.getScriptExitCode(),
                            exitCodeInfo.getReason());
                } else {
                    errorMessage = LangRemoteDeploy.get("service.package.windows.transporter.cannot.detect.runner",
                            exitCodeInfo.getResult(),
                            exitCodeInfo.getReason());
                }
                throw new WindowsDeploymentServiceException(errorMessage);
            }
            String[] result = deploymentService.downloadFile(new DownloadFileRequest(hostInfo, targetFolderSmb + DETECT_OS_VERSION_RESULTS_FILE));
            // result[0] = <os-name>\r\n <os-version>\r\n
            String[] osVersions = result[0].split("[\\r\\n]+");
            // Example: a name line and a version line separated by CRLF split into two items, name
            // first; a single line fails with the file content in the message.
            if (osVersions.length < 2) {
                String errorMessage = LangRemoteDeploy.get("service.package.windows.transporter.cannot.detect.command",
                        exitCodeInfo.getScriptExitCode(),
                        String.join(",", result));
                throw new WindowsDeploymentServiceException(errorMessage);
            }
            return new DetectOsVersionResponse(0, osVersions[0], osVersions[1], null);
        } catch (Throwable throwable) {
            throw new WindowsDeploymentServiceException(throwable);
        } finally {
            // Cleanup order: runner, then folder; a failed folder delete is retried once after 15
            // seconds, and a second failure is only printed.
            installRunnerService.deleteInstallRunner(hostInfo, targetFolderSmb);
            try {
                deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, targetFolderSmb));
            } catch (SmbDeploymentServiceException e) {
                try {
                    // retry once after a pause
                    Thread.sleep(15000);
                    deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, targetFolderSmb));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void restartTransporterService(HostInfo hostInfo) throws WindowsServiceControlException {
        // Stop, pause two seconds, then start; a failed stop throws before the start is attempted.
        StopServiceRequest stopServiceRequest = new StopServiceRequest(hostInfo, TRANSPORTER_SERVICE);
        windowsServiceControl.stopService(stopServiceRequest);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // ignored, the service is started regardless
        }
        StartServiceRequest startServiceRequest = new StartServiceRequest(hostInfo, TRANSPORTER_SERVICE);
        windowsServiceControl.startService(startServiceRequest);
    }


    /**
     * Encodes a name the way java.util.prefs stores it in the Windows registry: uppercase
     * letters get a '/' prefix, '/' becomes '\' and '\' becomes "//".
     * Characters outside printable ASCII are refused with a FeatureNotSupportedException.
     */
    private static String toJavaPrefsName(String javaName) {

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < javaName.length(); i++) {
            char ch = javaName.charAt(i);
            // Example: InstallerHive gives /Installer/Hive, and a/b\c gives a\b//c.
            if (ch < CODE_SPACE || ch > CODE_DELETE) {
                throw new FeatureNotSupportedException("unable to convert to Windows name");
            }
            if (ch == '\\') {
                stringBuilder.append("//");
                continue;
            }
            if (ch == '/') {
                stringBuilder.append('\\');
                continue;
            }
            if (ch >= 'A' && ch <= 'Z') {
                stringBuilder.append('/').append(ch);
            } else {
                stringBuilder.append(ch);
            }
        }
        return stringBuilder.toString();
    }

}
