/*
 * Installs, detects, uninstalls and reconfigures the product's Linux components on remote hosts
 * over SSH. Each interface method rejects non-SSH endpoints and opens its own connection through a
 * factory-made RemoteConsoleCommunicationService. It sends shell commands through an
 * ExecuteRequest.Builder that is reset before every command, closes the connection in finally, and
 * rethrows failures wrapped in LinuxDeploymentServiceException. deploy routes each target to
 * deployLinuxInstaller or deployJournalService, which upload, run and remove installers in a temp
 * folder; deploy may then call detectOrInjectKey to write an ID-and-key file and restart the
 * service. Detection parses key=value script output or tests for folders, and detectOsVersion
 * reads release files and scores Ubuntu editions.
 */
package com.company.product.services.deploy.linux;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.call.CertificatePair;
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
import com.company.product.services.deploy.core.call.DetectionInfo;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.FullProductPackageOptions;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.smb.services.WindowsServiceControlException;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationServiceFactory;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.encryption.EncryptionUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;

/**
 * Besides static constants, instances hold only the two loggers. Every operation creates its own
 * service object and connection, so calls share no connection state and need no set-up order
 * between them.
 */
public class LinuxDeploymentServiceImpl implements LinuxDeploymentService {
    /**
     * Pause between stopping and starting the transporter service in restartTransporterService, in
     * milliseconds as Thread.sleep takes it: 10 * 1000 gives 10 seconds.
     */
    private static final int WAIT_STOP_SERVICE = 10 * 1000;

    /**
     * Passed to every RemoteConsoleCommunicationService made here. It also receives upload and
     * install messages and the full text of downloaded install and uninstall logs.
     */
    private Logger logger;
    /**
     * Only passed on to RemoteConsoleCommunicationServiceFactory.create; nothing in this class
     * writes to it directly.
     */
    private Logger loggerDump;

    /**
     * Only its exit status is used: success selects the bare start or stop form in
     * generateStartStopServiceCommand, and any failure selects the service wrapper form.
     */
    private static final String DETECT_SERVER_SUPPORTED_UPSTART_COMMAND = "initctl version";
    /**
     * Subfolder of the install folder in which deploy expects the transporter's bhsvc.id file.
     */
    private static final String PATH_TRANSPORTER = "transporter";

    /**
     * Shell probe run before a transporter update. It starts from a fixed default root under /opt,
     * then looks for the service's working folder in the systemd unit, the upstart job or the
     * init.d script, taking the first line found with quotes stripped. If that is an existing
     * folder its parent becomes the root; otherwise the first ;-separated field of settings.txt
     * under the default root is used. Example: WorkingDirectory=/data/p/transporter gives root
     * /data/p and checks /data/p/transporter/bh-mount. It exits 11 when that folder has any entry
     * or is a mount point, and 0 otherwise, including when the folder is missing.
     */
    static final String TRANSPORTER_MOUNT_NOT_EMPTY_PROBE =
            "R=/opt/acmesoft; " +
                    "V=$({ " +
                        "sed -n \"s/^WorkingDirectory=//p\" /etc/systemd/system/nkv-bhsvc.service; " +
                        "sed -n \"s/^env SVC_PATH=//p\" /etc/init/nkv-bhsvc.conf; " +
                        "sed -n \"s/^SVC_PATH=//p\" /etc/init.d/nkv-bhsvc; " +
                        "} 2>/dev/null | sed \"s/\\\"//g\" | head -n 1 || :); " +
                    "if [ -n \"$V\" ] && [ -d \"$V\" ]; then R=$(dirname \"$V\"); " +
                    "elif [ -e /opt/acmesoft/settings.txt ]; then R=$(cut -d\";\" -f1 /opt/acmesoft/settings.txt || :); fi; " +
                    "M=\"$R/transporter/bh-mount\"; " +
                    "if [ -d \"$M\" ]; then " +
                        "if [ -n \"$(ls -A \"$M\" 2>/dev/null)\" ]; then exit 11; fi; " +
                        "if mount 2>/dev/null | grep -F \" on $M \" >/dev/null; then exit 11; fi; " +
                    "fi; " +
                    "exit 0";

    /**
     * Starts the transporter service only when its status output lacks the running marker. It
     * picks systemd, upstart or init.d by which unit file exists, checked in that order. With none
     * of the three files present, no branch runs and nothing is started.
     */
    static final String TRANSPORTER_START_IF_STOPPED =
            "if [ -e /etc/systemd/system/nkv-bhsvc.service ]; " +
            "then systemctl status nkv-bhsvc 2>/dev/null | grep running >/dev/null || systemctl start nkv-bhsvc; " +
            "elif [ -e /etc/init/nkv-bhsvc.conf ]; " +
            "then initctl status nkv-bhsvc 2>/dev/null | grep \"start/running\" >/dev/null || initctl start nkv-bhsvc; " +
            "elif [ -e /etc/init.d/nkv-bhsvc ]; " +
            "then /etc/init.d/nkv-bhsvc status 2>/dev/null | grep running >/dev/null || /etc/init.d/nkv-bhsvc start; " +
            "fi";

    /**
     * True only for the three transporter targets. Every other target, such as FULL_PRODUCT or
     * NAS_PRODUCT, returns false, so in deployLinuxInstaller it gets neither the mount probe nor
     * the service start after a refused update.
     */
    private static boolean isLinuxTransporterTarget(PackageDeploymentService.TARGET target) {
        return PackageDeploymentService.TARGET.TRANSPORTER.equals(target)
                || PackageDeploymentService.TARGET.AWS_TRANSPORTER.equals(target)
                || PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER.equals(target);
    }

    public LinuxDeploymentServiceImpl(Logger logger, Logger loggerDump) {
        this.logger = logger;
        this.loggerDump = loggerDump;
    }


    /**
     * Dispatches by target and then, for a fresh install or a key-injecting update, writes the
     * transporter's ID-and-key file. The transporter, full product and NAS targets install without
     * a generated certificate, and the physical transporter with one. The journal service returns
     * straight from its own method. Any throwable, including the not-implemented and
     * unsupported-target exceptions thrown inside the try, reaches the caller wrapped once more in
     * LinuxDeploymentServiceException.
     */
    @Override
    public DeployPackageResponse deploy(final DeployPackageRequest request) throws LinuxDeploymentServiceException {
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            // Every SSH target is reached as UBUNTU. The read timeout is the install maximum
            // because this connection info later serves the long installer run.
            SshConnectionInfo connectionInfo = new SshConnectionInfo(
                    endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(),
                    request.getTransporterHostProxyInfoDto())
                    .setReadTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT);

            String targetFolder = request.getTargetFolder();
            // Only tempFolder gets a trailing slash, because later code appends file names
            // straight onto it: /tmp/up becomes /tmp/up/ and then /tmp/up/installer.sh.
            // targetFolder is used as given, and its users add their own slash.
            String tempFolder = addTrailingSlash(request.getTempFolder());
            DeployPackageResponse response;
            switch (request.getTarget()) {
                case TRANSPORTER:
                case AWS_TRANSPORTER:
                    response = deployLinuxInstaller(
                            targetFolder,
                            tempFolder,
                            connectionInfo,
                            request.getProgressListener(),
                            request.isForce(),
                            request.isUpdate(),
                            request.isElevateInstallerRights(),
                            request.getOptions(),
                            request.getTarget(),
                            false);
                    break;
                // The last argument, uploadCertificate, is true only here. A fresh physical
                // transporter install therefore gets a generated certificate and ID file, and the
                // response carries their key and fingerprint.
                case PHYSICAL_TRANSPORTER:
                    response = deployLinuxInstaller(
                            targetFolder,
                            tempFolder,
                            connectionInfo,
                            request.getProgressListener(),
                            request.isForce(),
                            request.isUpdate(),
                            request.isElevateInstallerRights(),
                            request.getOptions(),
                            request.getTarget(),
                            true);
                    break;
                case NAS_PRODUCT:
                case FULL_PRODUCT:
                    response = deployLinuxInstaller(
                            targetFolder,
                            tempFolder,
                            connectionInfo,
                            request.getProgressListener(),
                            request.isForce(),
                            request.isUpdate(),
                            request.isElevateInstallerRights(),
                            request.getOptions(),
                            request.getTarget(),
                            false);
                    break;
                // Returns at once, so the key-injection step below never runs for the journal
                // service.
                case JOURNAL_SERVICE:
                    return deployJournalService(
                            targetFolder,
                            tempFolder,
                            connectionInfo,
                            request.getProgressListener(),
                            request.isForce(),
                            request.isUpdate(),
                            request.isElevateInstallerRights(),
                            request.getOptions(),
                            request.getTarget(),
                            false);
                default:
                    throw new LinuxDeploymentServiceException("target type is not supported: " + request.getTarget());
            }

            // Injection runs after a DEPLOYED result on every target but the physical transporter:
            // always on a fresh install, and on an update only if the options ask for it. The cast
            // to TransporterPackageOptions is evaluated only when isUpdate is true, since || stops
            // at a true left side. Example: TRANSPORTER, update and injectKey false skips the
            // block; a FULL_PRODUCT fresh install enters it.
            if (
                response.getResult().equals(DeployPackageResponse.RESULT.DEPLOYED) &&
                request.getTarget() != PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER &&
                (!request.isUpdate() || (((TransporterPackageOptions) request.getOptions()).isInjectKey()))
            ) {
                // For targetFolder /opt/p this gives /opt/p/transporter/bhsvc.id. The name
                // bhsvc.id is what lets detectOrInjectKey's upload and copy meet on the same file.
                String transporterFolder = targetFolder + "/" + PATH_TRANSPORTER;
                String bhsvcIdFilePath = transporterFolder + "/bhsvc.id";
                // setInjectOnly(true) makes detectOrInjectKey keep any ID already in the file but
                // never read its key. detectOnly false lets it write a new file.
                DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                        .setEndpointInfo(endpointInfo)
                        .setTargetFile(bhsvcIdFilePath)
                        .setDetectOnly(false)
                        .setTransporterHostProxyInfoDto(request.getTransporterHostProxyInfoDto())
                        .setInjectOnly(true);
                DetectOrInjectKeyResponse injectKeyResponse = detectOrInjectKey(detectOrInjectKeyRequest);
                // Only an INJECTED result replaces the key. For the targets reaching this block,
                // deployLinuxInstaller leaves the key null, because it sets one only for a fresh
                // physical transporter install.
                if (injectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.INJECTED)) {
                    response.setKey(DeployUtils.decodeHex(injectKeyResponse.getKey()));
                }
            }

            return response;
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        }
    }

    /**
     * Uploads the script named in the request to /tmp, runs it, and turns its key=value output
     * into DetectionInfo. The connection is opened with a single retry.
     */
    @Override
    public DetectProductResponse detect(DetectProductRequest request) throws LinuxDeploymentServiceException {
        Connection connection = null;
        ProgressListener pl = request.getProgressListener();
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            // Progress goes to 20 after the endpoint check, 40 once connected, 80 after the script
            // and 100 from the finally block, whatever the outcome.
            pl.assertNotStopped().report(20);
            SshConnectionInfo connectionInfo = new SshConnectionInfo(
                    endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(),
                    request.getTransporterHostProxyInfoDto())
                    .setReadTimeout(1800000);
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(pl);
            ssh.configureBuilder(connectionInfo, builder);

            pl.assertNotStopped().report(40);
            // Only the script's file name is reused remotely, so it is uploaded to /tmp and run as
            // /tmp/ followed by that name.
            File detectScriptFile = new File(request.getDetectScriptPath());
            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.detect", detectScriptFile.getName()));
            UploadRequest uploadRequest = new UploadRequest()
                    .setConnection(connection)
                    .setSourceFile(detectScriptFile)
                    .setUploadPath("/tmp");
            ssh.uploadFile(uploadRequest);

            // The path is quoted, so a name with spaces or $ still runs as one word. The run is
            // capped by MAX_DETECT_SCRIPT_TIMEOUT.
            ExecuteRequest executeRequest = builder.reset().setMaxExecTimeout(RemoteDeployConstants.MAX_DETECT_SCRIPT_TIMEOUT).build(shellQuote("/tmp/" + detectScriptFile.getName())); 
            ExecuteResponse runResult = ssh.execCmd(executeRequest);
            pl.report(80);
            DetectProductResponse response;
            // A run that fails, or succeeds with null or empty output, gives success false with
            // only the exit code and no DetectionInfo.
            if (!runResult.isSuccess() || runResult.getResult() == null || runResult.getResult().isEmpty()) {
                response = new DetectProductResponse().setSuccess(false).setExitCode(runResult.getExitCode());
            } else {
                response = new DetectProductResponse().setSuccess(true).setExitCode(runResult.getExitCode());
                // Output reaches parseResponse only when it is non-empty. An install_type letter
                // or numeric field that parseResponse cannot handle therefore surfaces as an
                // exception from detect.
                response.setDetectionInfo(parseResponse(runResult));
            }
            return response;
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            // Closing runs even after a failure. An error while closing is only printed, so it
            // cannot replace the original exception.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            pl.report(100);
        }
    }

    /**
     * Reports what is installed under targetFolder by testing for its director and transporter
     * subfolders and reading the transporter's version file. Nothing is uploaded.
     */
    @Override
    public SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws LinuxDeploymentServiceException {
        Connection connection = null;
        ProgressListener pl = request.getProgressListener();
        try {
            EndpointInfo endpointInfo = request.getEndpoint();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            pl.assertNotStopped().report(10);

            SshConnectionInfo connectionInfo = new SshConnectionInfo(
                    endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(),
                    request.getTransporterHostProxyInfoDto())
                    .setReadTimeout(1800000);
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(pl);
            ssh.configureBuilder(connectionInfo, builder);

            pl.assertNotStopped().report(30);

            // The slash lets names be appended directly: /opt/p gives /opt/p/director and
            // /opt/p/transporter.
            String targetFolder = addTrailingSlash(request.getTargetFolder());
            final ExecuteResponse directorResult = ssh.execCmd(builder.reset().build("test -e " + shellQuote(targetFolder + "director")));
            final ExecuteResponse transporterResult = ssh.execCmd(builder.reset().build("test -e " + shellQuote(targetFolder + "transporter")));
            String version = "";
            // The version file is read only when the transporter folder exists, and a failed cat
            // leaves version empty.
            if (transporterResult.isSuccess()) {
                final ExecuteResponse versionResult = ssh.execCmd(builder.reset().build("cat " + shellQuote(targetFolder + "transporter/version")));
                if (versionResult.isSuccess()) {
                    version = versionResult.getResult();
                }
            }
            // A present folder with a missing or blank version file gives transporterFolderExists
            // true, transporterInstalled false and an empty version. With both present, both flags
            // are true.
            boolean transporterInstalled = transporterResult.isSuccess() && !version.isBlank();

            // installed is true if either folder exists, even when the transporter has no readable
            // version.
            return new SimpleDetectProductResponse()
                    .setInstalled(directorResult.isSuccess() || transporterResult.isSuccess())
                    .setTransporterInstalled(transporterInstalled)
                    .setTransporterFolderExists(transporterResult.isSuccess())
                    .setTransporterVersion(version)
                    .setDirectorInstalled(directorResult.isSuccess());

        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            pl.report(100);
        }
    }

    /**
     * Runs every uninstall script from the request in order. It then always fetches the uninstall
     * log from /tmp into the logger, even when a script failed.
     */
    @Override
    public void uninstall(UninstallPackageRequest request) throws LinuxDeploymentServiceException {
        Connection connection = null;
        ProgressListener pl = request.getProgressListener();
        try {
            EndpointInfo endpointInfo = request.getEndpoint();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }
            pl.assertNotStopped().report(10);

            // Unlike the detect methods, proxy info comes from the endpoint itself and no read
            // timeout is set.
            SshConnectionInfo connectionInfo = new SshConnectionInfo(
                    endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(),
                    endpointInfo.getTransporterHostProxyInfoDto());
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(request.getProgressListener());
            ssh.configureBuilder(connectionInfo, builder);

            pl.assertNotStopped().report(40);
            try {
                // Scripts run in list order. An empty list runs nothing but still downloads the
                // log.
                for( String scriptPath : request.getUninstallScripts() ) {
                    ExecuteResponse out = null;
                    try {
                        // scriptPath is built unquoted, so the shell splits it and it may carry
                        // its own arguments. MAX_UNINSTALL_SCRIPT_TIMEOUT caps each script
                        // separately.
                        ExecuteRequest executeRequest = builder.reset().setMaxExecTimeout(RemoteDeployConstants.MAX_UNINSTALL_SCRIPT_TIMEOUT).build(scriptPath);
                        out = ssh.execCmd(executeRequest);
                    } catch(Exception e) {
                        if( !request.isIgnoreErrors() ) {
                            throw e;
                        } else {
                            e.printStackTrace();
                        }
                    }
                    // A script that ran but failed stops the loop with its exit code unless
                    // ignoreErrors is set. A null out, left by a swallowed exception, is never
                    // reported here.
                    if( out != null && out.isFailure() && !request.isIgnoreErrors() ) {
                        throw new LinuxDeploymentServiceException(LangRemoteDeploy.get("service.package.ssh.uninstall.error", out.getExitCode()));
                    }
                }
                pl.report(80);
            } finally {
                // This is inside finally, so the log is fetched after success and failure alike.
                // downloadLogAndDumpToLog swallows its own errors, so it cannot mask a script
                // failure.
                downloadLogAndDumpToLog(ssh, connection, "/tmp/nkv-uninstall.log");
            }
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            pl.report(100);
        }
    }

    /**
     * Reads the target ID-and-key file and, unless detectOnly is set, writes a new one when no key
     * was taken from it, then restarts the service. ALREADY_EXIST means the file held both ID and
     * key and injectOnly was false; INJECTED follows a write. NOT_EXIST covers the rest, such as
     * detectOnly with no file or with an ID-only file. The returned key is hex-encoded, and on
     * NOT_EXIST the key passed to encodeHex is null.
     */
    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws LinuxDeploymentServiceException {
        Connection connection = null;
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            byte[] id = null;
            byte[] key = null;
            DetectOrInjectKeyResponse.RESULT result = DetectOrInjectKeyResponse.RESULT.NOT_EXIST;
            SshConnectionInfo connectionInfo = new SshConnectionInfo(
                    endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(),
                    request.getTransporterHostProxyInfoDto())
                    .setReadTimeout(1800000);
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);
            // The existence check runs before the temp folder is made, and it alone decides
            // whether the file is read at all.
            ExecuteResponse checkResult = ssh.execCmd(builder.reset().build("test -e " + shellQuote(request.getTargetFile())));
            // The copies of the key file live in a folder of the login user's own under /tmp, with a
            // random name and mode 700, so no other user can read or plant them. It is removed at the end.
            String keyFolder = "/tmp/bhsvc." + UUID.randomUUID();
            String keyCopy = keyFolder + "/bhsvc.id";
            // keyFolder is built unquoted; a UUID string holds only hex digits and dashes, so the
            // path is a single shell word. This one command runs with SUDO_MODE.SKIP.
            ssh.execCmd(builder.reset().setSudoMode(ExecuteRequest.SUDO_MODE.SKIP).build("mkdir -m 700 " + keyFolder));
            if (checkResult.isSuccess()) {
                // The target is read through a copy with mode 644 in that folder, so the download
                // needs read access only to that copy. The copy is removed once parsed.
                ssh.execCmd(builder.reset().build("cp " + shellQuote(request.getTargetFile()) + " " + keyCopy));
                ssh.execCmd(builder.reset().build("chmod 644 " + keyCopy));
                byte[] fileContent = downloadRemoteFileAndGetContent(connection, ssh, keyCopy);
                // With injectOnly false, an existing key is kept and reported as ALREADY_EXIST. An
                // ID-only file keeps its ID, so the fresh key below is paired with it.
                if (!request.isInjectOnly()) {
                    if (DeployUtils.containsIdAndKey(fileContent)) {
                        key = DeployUtils.extractKey(fileContent);
                        result = DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST;
                    } else if (DeployUtils.containsId(fileContent)) {
                        id = DeployUtils.extractId(fileContent);
                    }
                } else {
                    // With injectOnly, the key in the file is ignored and only the ID is kept.
                    // Unless detectOnly is also set, the block below therefore writes a new key.
                    id = DeployUtils.extractId(fileContent);
                }
                ssh.execCmd(builder.reset().build("rm -rf " + keyCopy));
            }
            // A write happens whenever no key was taken from the file and detectOnly is false. A
            // missing target file thus gets a newly generated ID as well as a key.
            if (key == null && !request.isDetectOnly()) {
                if (id == null) {
                    id = DeployUtils.generateId();
                }
                // A hex key on the request is used as given. Otherwise a preshared key is derived
                // from the ID's string form and a generated password.
                if (StringUtils.isEmpty(request.getKey())) {
                    key = EncryptionUtils.generatePresharedKey(DeployUtils.convertIdByteToString(id), DeployUtils.generatePassword());
                } else {
                    key = DeployUtils.decodeHex(request.getKey());
                }
                // ID and key are joined by DeployUtils.concatIdAndKey into the single buffer that
                // is uploaded.
                byte[] idAndKey = DeployUtils.concatIdAndKey(id, key);
                // The bytes are uploaded to the key folder under the target file's own name, while
                // the cp below reads bhsvc.id there. The two meet only when the target file is named
                // bhsvc.id, as deploy builds it.
                UploadStreamRequest uploadRequest =
                        new UploadStreamRequest()
                                .setConnection(connection)
                                .setStream(new ByteArrayInputStream(idAndKey))
                                .setUploadPath(FilenameUtils.getFullPathNoEndSeparator(keyCopy))
                                .setFileName(FilenameUtils.getName(request.getTargetFile()));
                ssh.uploadStream(uploadRequest);
                // Only this copy touches the real target file, and only after the upload has
                // finished.
                ssh.execCmd(builder.reset().build("cp " + keyCopy + " " + shellQuote(request.getTargetFile())));
                // Every write is followed by a restart of the transporter service. A failed start
                // throws, and INJECTED is then never returned.
                result = DetectOrInjectKeyResponse.RESULT.INJECTED;
                restartTransporterService(ssh, builder);
            }
            // Removing the folder also removes the uploaded copy when one was written.
            ssh.execCmd(builder.reset().build("rm -rf " + keyFolder));
            return new DetectOrInjectKeyResponse(result, DeployUtils.encodeHex(key));
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Finds the distribution name and version, refines CentOS and Ubuntu names, and reads the
     * kernel name. The exit code in the response comes from the name command, not from the later
     * ones.
     */
    @Override
    public DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws LinuxDeploymentServiceException {
        Connection connection = null;
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            SshConnectionInfo connectionInfo = new SshConnectionInfo(
                    endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(),
                    endpointInfo.getTransporterHostProxyInfoDto());

            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            // Prefers the ID= line of /etc/os-release, and falls back to the Distributor ID line
            // from lsb_release when that file is missing. The value is printed as found, possibly
            // quoted or padded.
            ExecuteResponse osNameResp = ssh.execCmd(builder.reset().build("[ -f \"/etc/os-release\" ] && cat /etc/os-release | grep '^ID=' | sed 's/[^=]*= *//' || lsb_release -a | grep \"Distributor ID\" | awk -F: '{print $2; exit}'"));
            // All quotes, CR, LF and tabs are removed, so ID="centos" compares equal to centos on
            // the next check.
            String osName = trimSudoPasswordText(osNameResp.getResult()).replaceAll("\"|\r|\n|\t", ""); //"linux mint " => linux mint

            String osVersion;
            // For CentOS, the version comes from /etc/redhat-release by keeping only digits and
            // dots. This path reads the raw result without trimSudoPasswordText.
            if ("centos".equals(osName)) {
                ExecuteResponse osVersionResp = ssh.execCmd(builder.reset().build("cat /etc/redhat-release 2>/dev/null"));
                osVersion = osVersionResp.getResult().replaceAll("[^0-9.]*", ""); //CentOS Linux release 7.6.1810 (Core) => 7.6.1810
                // Differ usual centos from centos stream
                if (osVersionResp.getResult().toLowerCase().contains("stream")) {
                    osName = "centos stream";
                }
            } else {
                // Other distributions read VERSION_ID the same way the name was read, with the
                // lsb_release fallback on its Release line.
                ExecuteResponse osVersionResp = ssh.execCmd(builder.reset().build("[ -f \"/etc/os-release\" ] && cat /etc/os-release | grep '^VERSION_ID=' | sed 's/[^=]*= *//' || lsb_release -a | grep \"Release\" | awk -F: '{print $2; exit}'"));
                osVersion = trimSudoPasswordText(osVersionResp.getResult()).replaceAll("\"|\r|\n|\t", ""); //Ubuntu 18.04.1 LTS => 18.04.1
            }

            // Distinguish Ubuntu Server from Ubuntu Desktop
            if (osName.equalsIgnoreCase("ubuntu")) {
                // The scored script's output, once its quotes are stripped, replaces the name with
                // Ubuntu Server or Ubuntu Desktop. The request's skip list removes chosen
                // indicators from the score.
                ExecuteResponse osNameUbuntuResp = ssh.execCmd(builder.reset().build(ubuntuEditionCommand(request.getWorkstationDetectionSkipIndicators())));
                osName = trimSudoPasswordText(osNameUbuntuResp.getResult()).replaceAll("\"|\r|\n|\t", "");
            }

            String osType = null;
            // osType stays null when uname -s fails, so the response may carry no kernel name.
            ExecuteResponse osTypeResp = ssh.execCmd(builder.reset().build("uname -s"));
            if (osTypeResp.isSuccess()) {
                osType = trimSudoPasswordText(osTypeResp.getResult()).replaceAll("\"|\r|\n|\t", "");
            }

            return new DetectOsVersionResponse(osNameResp.getExitCode(), osName, osVersion, osType);
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * This command determines would Ubuntu edition Desktop or Server we install, depending on detected rows.
     * If total points >= 2, Ubuntu Desktop is selected. Otherwise its server
     */
    static String ubuntuEditionCommand(String skipIndicators) {
        // Only lower-case letters, digits, commas and dashes are kept, so no quote or $ from the
        // list reaches the shell string; for example Display-Manager, XSessions becomes
        // display-manager,xsessions. is_skipped wraps both list and name in commas, so only whole
        // entries match. Scores: ubuntu-desktop package +2, display-manager unit +1, otherwise
        // cloud-init files -2, xserver-xorg-core +1, wayland sessions +1, non-empty xsessions +1.
        // Example: only xserver-xorg-core and xsessions give 2, Desktop; a cloud host with only
        // xserver gives -1, Server. A present but skipped display-manager also prevents the cloud
        // deduction.
        String sanitized = skipIndicators == null
                ? "" : skipIndicators.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9,-]", "");
        // The escaped double quotes are needed because in string literals a quote needs to be escaped
        return "skip_indicators=\"" + sanitized + "\"\n" +
                "is_skipped() { case \",$skip_indicators,\" in *\",$1,\"*) return 0 ;; esac; return 1; }\n" +

                "total_points=0\n" +
                "if ! is_skipped \"ubuntu-desktop\" && dpkg -l | grep -ie \"ubuntu-desktop\" >/dev/null; then total_points=$((total_points + 2)); fi\n" +
                "if systemctl list-unit-files | grep -ie \"display-manager\" >/dev/null; then if ! is_skipped \"display-manager\"; then total_points=$((total_points + 1)); fi;\n" +
                "elif [ -f /etc/cloud/cloud.cfg ] || [ -e /usr/sbin/cloud-init ]; then total_points=$((total_points - 2)); fi\n" +
                "if ! is_skipped \"xserver-xorg-core\" && dpkg -l | grep -ie \"xserver-xorg-core\" >/dev/null; then total_points=$((total_points + 1)); fi\n" +
                "if ! is_skipped \"wayland-sessions\" && { [ -d /usr/share/wayland-sessions/ ] || [ \"$XDG_SESSION_TYPE\" = \"wayland\" ]; }; then total_points=$((total_points + 1)); fi\n" +
                "if ! is_skipped \"xsessions\" && [ -d /usr/share/xsessions/ ] && [ \"$(ls -A /usr/share/xsessions/)\" ]; then total_points=$((total_points + 1)); fi\n" +
                "if [ \"$total_points\" -lt 2 ]; then echo '\"Ubuntu Server\"'; else echo '\"Ubuntu Desktop\"'; fi\n";
    }

    /**
     * Deletes the target certificate file if it exists, then restarts the transporter service in
     * either case. The result is CLEAR only when the file was found.
     */
    @Override
    public ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws LinuxDeploymentServiceException {

        Connection connection = null;
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            ClearCertificateResponse.RESULT result = ClearCertificateResponse.RESULT.FAILURE;
            SshConnectionInfo connectionInfo = new SshConnectionInfo(
                    endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(),
                    request.getTransporterHostProxyInfoDto());
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);
            // The test comes first, so a missing file still leads to the restart but leaves the
            // result FAILURE.
            ExecuteResponse checkResult = ssh.execCmd(builder.reset().build("test -e " + shellQuote(request.getTargetFile())));
            if (checkResult.isSuccess()) {
                ssh.execCmd(builder.reset().build("rm -rf " + shellQuote(request.getTargetFile())));
                result = ClearCertificateResponse.RESULT.CLEAR;
            }
            // The restart runs whether or not a file was removed. A failed start throws, so no
            // response is returned then.
            restartTransporterService(ssh, builder);
            return new ClearCertificateResponse(result);
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops the service, waits WAIT_STOP_SERVICE, starts it and waits TRANSPORTER_STARTUP_WAIT.
     * Only the start's exit code is checked, so stopping an already stopped service does not fail
     * the restart.
     */
    private void restartTransporterService(RemoteConsoleCommunicationService ssh,
                                           ExecuteRequest.Builder builder) throws LinuxDeploymentServiceException {
        try {
            // The init style is detected once and used for both the stop and the start, so the two
            // commands always match.
            boolean isUpstartSupported = isUpstartSupported(ssh, builder);

            /* Stop service */
            runStartStop(ssh, builder, true, isUpstartSupported);

            /* Wait before start service */
            try {
                // An interrupt here is printed and swallowed, which leaves the thread's interrupt
                // flag cleared, and the start still runs.
                Thread.sleep(WAIT_STOP_SERVICE);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            /* Start service */
            ExecuteResponse out = runStartStop(ssh, builder, false, isUpstartSupported );
            // A failed start throws with its exit code, and the catch below wraps it once more.
            if (out.isFailure()) {
                throw new LinuxDeploymentServiceException(LangRemoteDeploy.get("service.package.ssh.restart.failed", out.getExitCode()));
            }
            // Wait until the service restarts
            Utils.sleepPeacefully(RemoteDeployConstants.TRANSPORTER_STARTUP_WAIT);
        } catch( Throwable t ) {
            throw new LinuxDeploymentServiceException(t);
        }
    }

    /**
     * Builds one start or stop command for the chosen init style and runs it. The response is
     * returned unchecked, for the caller to judge.
     */
    private ExecuteResponse runStartStop(RemoteConsoleCommunicationService ssh, ExecuteRequest.Builder builder,
                                         boolean isStop, boolean isUpstartSupported) throws LinuxDeploymentServiceException {
        try {
            ExecuteRequest request = builder.reset().build(generateStartStopServiceCommand(isUpstartSupported, isStop));
            return ssh.execCmd(request);
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        }
    }

    /**
     * Runs initctl version once per restart. Any non-success, including a host without initctl,
     * selects the service wrapper form.
     */
    private boolean isUpstartSupported(RemoteConsoleCommunicationService ssh, ExecuteRequest.Builder builder) throws LinuxDeploymentServiceException {
        try {
            ExecuteRequest request = builder.reset().build(DETECT_SERVER_SUPPORTED_UPSTART_COMMAND);
            ExecuteResponse versionResponse = ssh.execCmd(request);
            return versionResponse.isSuccess();
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        }
    }


    /**
     * With upstart, stop gives the word stop followed by the service name. Otherwise the command
     * is service, the name, then stop or start.
     */
    private String generateStartStopServiceCommand(boolean isUseUpstart, boolean isStop) {
        if (isUseUpstart) {
            return MessageFormat.format("{0} {1}", isStop ? "stop" : "start", "nkv-bhsvc");
        }

        return MessageFormat.format("service {0} {1}", "nkv-bhsvc", isStop ? "stop" : "start");
    }

    /**
     * Copies the remote file into a local temp file and returns its bytes. It returns null when
     * the download produced no file or an empty one, and the local file is deleted in every case,
     * even when the download throws.
     */
    private byte[] downloadRemoteFileAndGetContent(Connection connection, RemoteConsoleCommunicationService ssh, String targetFile) throws IOException {
        byte[] fileContent = null;
        File tempFile = null;
        try {
            tempFile = File.createTempFile("RemoteDeploy", ".tmp");
            DownloadRequest downloadRequest = new DownloadRequest()
                    .setConnection(connection)
                    .setRemotePath(targetFile)
                    .setTargetFile(tempFile);
            ssh.downloadFile(downloadRequest);
            // An empty file is treated like a missing one, so callers see null for both.
            if (tempFile.exists() && tempFile.length() > 0) {
                logger.info(LangRemoteDeploy.get("service.package.ssh.download.file", targetFile));
                fileContent = FileUtils.readFileToByteArray(tempFile);
            }
        } finally {
            FileUtils.deleteQuietly(tempFile);
        }
        return fileContent;
    }


    /**
     * Uploads and runs a package installer for the transporter, full product and NAS targets.
     * Order: connect; clear leftovers in tempFolder; refuse a transporter update if the mount
     * folder is busy; upload installer and dependencies; build arguments; add certificate and ID
     * for a fresh physical install; run the installer, then, on success, the dependency
     * installers. It ends by fetching the install log, clearing the uploads and returning the exit
     * code with key and fingerprint, both null unless the certificate was made.
     */
    private DeployPackageResponse deployLinuxInstaller(
            String targetFolder,
            String tempFolder,
            SshConnectionInfo connectionInfo,
            ProgressListener pl,
            boolean force,
            boolean update,
            boolean elevateInstallerRights,
            PackageOptions options,
            PackageDeploymentService.TARGET target,
            boolean uploadCertificate
    ) throws LinuxDeploymentServiceException {
        Connection connection = null;
        try {
            // unpack options
            TransporterPackageOptions packageOptions = (TransporterPackageOptions) options;
            File packageFile = packageOptions.getPackageFile();
            String fileName = packageFile.getName();

            // connect
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(pl);

            // check if transporter's folder is not empty and not mounted at storages
            pl.assertNotStopped().report(20);
            ssh.configureBuilder(connectionInfo, builder);

            // remove files left from a previous upload
            cleanUploadFiles(tempFolder, packageOptions, ssh, builder);

            // Only transporter updates are probed. The command wrap follows
            // elevateInstallerRights, as it does for the installer run.
            if (update && isLinuxTransporterTarget(target)) {
                ExecuteRequest mountProbeRequest = builder.reset()
                        .setMaxExecTimeout(180000)
                        .setUseCommandWrap(elevateInstallerRights)
                        .build(TRANSPORTER_MOUNT_NOT_EMPTY_PROBE);
                if (!elevateInstallerRights) {
                    builder.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
                }
                ExecuteResponse mountProbeResult = ssh.execCmd(mountProbeRequest);
                // On this path the installer is never uploaded; tempFolder was already cleared
                // above, and finally still closes the connection and reports 100. The probe exits
                // 11 for a busy folder and 0 otherwise, and any code other than the constant lets
                // the update continue.
                if (mountProbeResult.getExitCode() == PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE) {
                    logger.error(LangRemoteDeploy.get("service.package.ssh.transporter.mount.not.empty", fileName));
                    return new DeployPackageResponse(
                            DeployPackageResponse.RESULT.FAILURE,
                            PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE,
                            null,
                            null);
                }
            }

            // upload installer
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // The installer upload moves progress from 20 to 80 through withSpan and uses the
            // extended SCP buffer.
            long packageSize = packageFile.length();
            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.installer", fileName, RenderingUtils.prettyBytes(packageSize)));
            UploadRequest uploadRequest = new UploadRequest()
                    .setConnection(connection)
                    .setSourceFile(packageFile)
                    .setUploadPath(tempFolder)
                    .setProgressListener(pl.withSpan(20, 80))
                    .setBufferSize(DeployUtils.EXTEND_SCP_BUFFER_SIZE);
            ssh.uploadFile(uploadRequest);
            int secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();
            // A transfer under one second divides by 1, avoiding division by zero. Example:
            // 100,000,000 bytes in 20 seconds logs 5,000,000 bytes per second, pretty-printed.
            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.installer.done", fileName, secondsSpent, RenderingUtils.prettyBytes(packageSize / (secondsSpent == 0 ? 1 : secondsSpent))));

            // upload dependencies
            for( Dependency dependency : packageOptions.getDependencies() ) {
                // Dependencies go to the same temp folder without a progress listener. Each is
                // timed and logged the same way as the installer.
                now = DatetimeUtils.getCurrentDatetime();
                uploadRequest = new UploadRequest()
                        .setConnection(connection)
                        .setSourceFile(dependency.getFile())
                        .setUploadPath(tempFolder)
                        .setBufferSize(DeployUtils.EXTEND_SCP_BUFFER_SIZE);
                    ssh.uploadFile(uploadRequest);
                    secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();
                    logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.dependency.done", dependency.getFile().getName(), secondsSpent, RenderingUtils.prettyBytes(dependency.getFile().length() / (secondsSpent == 0 ? 1 : secondsSpent))));
            }

            // run installer
            pl.assertNotStopped().report(80);
            // Arguments depend on the options type and target, and unsupported combinations throw
            // here, after the uploads.
            String args = constructFullInstallerArgs(options, targetFolder, update, force, target);
            byte[] key = null;
            byte[] fingerprint = null;

            // create certificate and ID
            if( uploadCertificate && !update) {
                // Only a fresh physical transporter install gets here. Certificate and ID are
                // uploaded into tempFolder, whose trailing slash lets the -t and -c paths be
                // appended directly.
                CertificatePair certificate = createCertificateFile(connection, ssh, tempFolder, packageOptions.getProductName());
                fingerprint = certificate.getFingerprint();
                key = createIdFile(connection, ssh, tempFolder);
                // The installer is pointed at the ID and certificate just uploaded to tempFolder.
                args = args + " -t " + shellQuote(tempFolder + "bhsvc.id") + " -c " + shellQuote(tempFolder + "certificate.pem");
            }
            // The installer runs through bash, so it needs read access only, not an execute bit.
            // It is capped by MAX_INSTALL_TIMEOUT and uses the command wrap when
            // elevateInstallerRights is set.
            ExecuteRequest executeRequest = builder.reset()
                    .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                    .setUseCommandWrap(elevateInstallerRights)
                    .build("bash " + shellQuote(tempFolder + fileName) + " " + args);
            if (!elevateInstallerRights) {
                builder.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
            }
            ExecuteResponse installerRunResult = ssh.execCmd(executeRequest);
            // A failed installer skips the dependency installers. The install log is still fetched
            // and the uploads are still cleared below.
            if (installerRunResult.isFailure()) {
                logger.error(LangRemoteDeploy.get("service.package.ssh.running.installer.failed", fileName, installerRunResult.getResult(), installerRunResult.getExitCode()));

                // After an update refused for a busy mount folder or lack of space, the
                // transporter service is started again if it is not running. That start's result
                // is not checked, and the response still reports FAILURE with the installer's exit
                // code.
                if (update
                        && isLinuxTransporterTarget(target)
                        && (installerRunResult.getExitCode() == PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE
                            || installerRunResult.getExitCode() == PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE)) {
                    logger.info(LangRemoteDeploy.get("service.package.ssh.transporter.start.after.refusal"));

                    executeRequest = builder.reset()
                            .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                            .setUseCommandWrap(elevateInstallerRights)
                            .build(TRANSPORTER_START_IF_STOPPED);
                    if (!elevateInstallerRights) {
                        builder.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
                    }
                    ssh.execCmd(executeRequest);
                }
            } else { // if successful
                // Each dependency installer runs silently with the EULA accepted. Its result is
                // not checked and does not change the returned result.
                for( Dependency dependency : packageOptions.getDependencies() ) {
                    executeRequest = builder.reset()
                            .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                            .setUseCommandWrap(elevateInstallerRights)
                            .build("bash " + shellQuote(tempFolder + dependency.getFile().getName()) + "  --eula-accept -s");
                    ssh.execCmd(executeRequest);
                    logger.info(LangRemoteDeploy.get("service.package.ssh.running.dependency.done", dependency.getFile().getName(), targetFolder));

                }
                logger.info(LangRemoteDeploy.get("service.package.ssh.running.installer.done", fileName, targetFolder));
                // For the physical transporter, the fixed scripts folder gets mode 777 after every
                // successful run, whether update or fresh install.
                if (uploadCertificate) {
                    executeRequest = builder.reset()
                            .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                            .setUseCommandWrap(elevateInstallerRights)
                            .build("chmod 777 /opt/acmesoft/transporter/scripts");
                    ssh.execCmd(executeRequest);
                }
            }
            pl.report(95);
            // The install log from /tmp is dumped for every target except the physical
            // transporter.
            if( !PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER.equals(target) ) {
                downloadLogAndDumpToLog(ssh, connection, "/tmp/nkv-install.log");
            }
            // remove uploaded files
            cleanUploadFiles(tempFolder, packageOptions, ssh, builder);
            // RESULT follows the main installer alone: FAILURE when it failed, DEPLOYED otherwise,
            // together with its exit code.
            return new DeployPackageResponse(
                    installerRunResult.isFailure() ? DeployPackageResponse.RESULT.FAILURE : DeployPackageResponse.RESULT.DEPLOYED,
                    installerRunResult.getExitCode(),
                    key,
                    fingerprint);
        } catch( Throwable t ) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            // The connection is closed and progress set to 100 on every path, including the early
            // refusal after the mount probe.
            if( connection != null ) {
                try {
                    connection.close();
                } catch( Throwable t ) {
                    t.printStackTrace();
                }
            }
            pl.report(100);
        }
    }

    /**
     * Removes the ID and certificate files as well as the package and dependencies from
     * tempFolder. rm -f ignores missing files, so this works both before the upload and after the
     * install.
     */
    private void cleanUploadFiles(String tempFolder, TransporterPackageOptions packageOptions,
                                  RemoteConsoleCommunicationService ssh, ExecuteRequest.Builder builder) throws IOException, InterruptedException {
        ssh.execCmd(builder.reset().build("rm -f " + shellQuote(tempFolder + "bhsvc.id")));
        ssh.execCmd(builder.reset().build("rm -f " + shellQuote(tempFolder + "certificate.pem")));
        cleanUploadFile(tempFolder, packageOptions, ssh, builder);
    }
    /**
     * Removes only the package and dependency files, by name. deployJournalService calls it
     * directly.
     */
    public void cleanUploadFile(String tempFolder, TransporterPackageOptions packageOptions,
            RemoteConsoleCommunicationService ssh, ExecuteRequest.Builder builder) throws IOException, InterruptedException {
        ssh.execCmd(builder.reset().build("rm -f " + shellQuote(tempFolder + packageOptions.getPackageFile().getName())));
        for( Dependency dependency : packageOptions.getDependencies() ) {
            ssh.execCmd(builder.reset().build("rm -f " + shellQuote(tempFolder + dependency.getFile().getName())));
        }
    }

    /**
     * Generates an ID with its key, uploads both as bhsvc.id into folder, and returns only the key
     * part, which deployLinuxInstaller puts in the response.
     */
    private byte[] createIdFile(Connection connection, RemoteConsoleCommunicationService ssh, String folder) throws IOException {
        byte[] idAndKey = DeployUtils.generateIdAndKey();
        byte[] key = DeployUtils.extractKey(idAndKey);
        UploadStreamRequest request =
                new UploadStreamRequest()
                        .setConnection(connection)
                        .setStream(new ByteArrayInputStream(idAndKey))
                        .setUploadPath(folder)
                        .setFileName("bhsvc.id");
        ssh.uploadStream(request);
        return key;
    }

    /**
     * Generates a certificate whose subject and issuer are both the product name followed by
     * Transporter, for example X Transporter. Its PEM text is uploaded as certificate.pem into
     * folder, and the whole pair is returned so the caller can take its fingerprint.
     */
    private CertificatePair createCertificateFile(Connection connection, RemoteConsoleCommunicationService ssh, String folder, String productName) throws IOException, WindowsServiceControlException {

        String subject = MessageFormat.format("{0} Transporter", productName);
        String issuer = MessageFormat.format("{0} Transporter", productName);
        CertificatePair pair = DeployUtils.generateCertificate(subject, issuer);
        // getBytes() without a charset uses the platform default encoding.
        InputStream inputStream = new ByteArrayInputStream(pair.getPem().getBytes());
        UploadStreamRequest uploadRequest =
                new UploadStreamRequest()
                        .setConnection(connection)
                        .setStream(inputStream)
                        .setUploadPath(folder)
                        .setFileName("certificate.pem");
        ssh.uploadStream(uploadRequest);
        return pair;
    }

    /**
     * Reads one key=value pair per output line, lower-casing keys and taking values as written.
     * Blank lines and unknown keys are only logged, and empty values leave most fields unset. An
     * unknown install_type letter or a non-numeric port, range or med value throws.
     */
    private DetectionInfo parseResponse(ExecuteResponse runResult) {
        DetectionInfo response = new DetectionInfo();
        String[] resultLines = runResult.getResult().split("\n");
        for (String line : resultLines) {
            line = line.trim();
            // Only the text between the first and second = is kept as the value. key= yields an
            // empty value, because split drops the trailing empty piece.
            String[] properties = line.split("=");
            String key = properties.length > 0 ? properties[0].toLowerCase() : "";
            String value = properties.length > 1 ? properties[1] : "";
            switch (key.toLowerCase()) {
                case "system":
                    response.setSystemFingerprint(value);
                    // Host type is set only for an empty value or one of three recognised NAS
                    // markers; any other system string leaves it unset.
                    if (org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        response.setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE.UNKNOWN);
                    } else if (value.toLowerCase().contains("linux wdmycloud")) {
                        response.setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE.WD_NAS);
                    } else if (value.toLowerCase().contains("linux nas")) {
                        response.setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE.QNAP_NAS);
                    } else if (value.toLowerCase().contains("synology")) {
                        response.setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE.SYNOLOGY_NAS);
                    }
                    // we don't set types for ST/other supported or unsupported linuxes
                    break;
                case "supported_target":
                    response.setTargetSupported("1".equals(value));
                    break;
                case "upload_path":
                    // An empty upload_path falls back to /tmp, the folder this class also uploads
                    // the detect script to.
                    response.setUploadPath(org.apache.commons.lang3.StringUtils.isEmpty(value) ? "/tmp" : value);
                    break;
                case "install_path":
                    response.setInstallPath(value);
                    break;
                case "version":
                    if( !org.apache.commons.lang3.StringUtils.isEmpty(value) ) {
                        value = value.replaceAll("[^0-9^\\.]", "");
                        int dotCount = value.length() - value.replace(".", "").length();
                        if( dotCount == 3 ) { // version.build
                            response.setVersion(value).setBuild(value.substring(value.lastIndexOf(".") + 1));
                        } else { // version
                            response.setVersion(value + ".0").setBuild("0");
                        }
                    }
                    break;
                case "uninstall":
                    if( !org.apache.commons.lang3.StringUtils.isEmpty(value) ) {
                        // Comma-separated lists are stored exactly as split; entries are not
                        // trimmed.
                        String[] uninstallScripts = value.split(",");
                        response.setUninstallScripts(uninstallScripts);
                    }
                    break;
                case "addon_url":
                    if( !org.apache.commons.lang3.StringUtils.isEmpty(value) ) {
                        String[] addons = value.split(",");
                        response.setRequiredAddons(addons);
                    }
                    break;
                case "install_type":
                    if( !org.apache.commons.lang3.StringUtils.isEmpty(value) ) {
                        RemoteDeployConstants.INSTALLED_PRODUCT_TYPE type;
                        // The letters t, f and m map to TRANSPORTER, FULL and MT. Any other letter
                        // throws FeatureNotSupportedException, which detect wraps.
                        switch(value) {
                            case "t": type = RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.TRANSPORTER; break;
                            case "f": type = RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.FULL; break;
                            case "m": type = RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.MT; break;
                            default: throw new FeatureNotSupportedException("unknown installed product type: " + value);
                        }
                        response.setInstalledProductType(type);
                    }
                    break;
                case "port_transporter":
                    if( !org.apache.commons.lang3.StringUtils.isEmpty(value) ) {
                        // Integer.valueOf throws NumberFormatException on non-numeric text, which
                        // fails the whole detect call.
                        response.setTransporterPort(Integer.valueOf(value));
                    }
                    break;
                case "port_director":
                    if( !org.apache.commons.lang3.StringUtils.isEmpty(value) ) {
                        response.setDirectorPort(Integer.valueOf(value));
                    }
                    break;
                case "range_start_transporter":
                    if( !org.apache.commons.lang3.StringUtils.isEmpty(value) ) {
                        response.setTransporterPortRangeStart(Integer.valueOf(value));
                    }
                    break;
                case "range_end_transporter":
                    if( !org.apache.commons.lang3.StringUtils.isEmpty(value) ) {
                        response.setTransporterPortRangeEnd(Integer.valueOf(value));
                    }
                    break;
                case "repository":
                    response.setRepositoryPath(value);
                    break;
                case "repository_create":
                    if( !org.apache.commons.lang3.StringUtils.isEmpty(value) ) {
                        // Boolean.valueOf gives true only for true in any letter case; every other
                        // value, such as 1 or yes, gives false.
                        response.setRepositoryCreate(Boolean.valueOf(value));
                    }
                    break;
                case "call_home":
                    if( !org.apache.commons.lang3.StringUtils.isEmpty(value) ) {
                        response.setAutosendBundles(Boolean.valueOf(value));
                    }
                    break;
                case "med":
                    if( !org.apache.commons.lang3.StringUtils.isEmpty(value) ) {
                        // med is parsed as a long and throws NumberFormatException on non-numeric
                        // text, like the port fields.
                        response.setMaintenanceEndDate(Long.valueOf(value));
                    }
                    break;
                case "license_uuid":
                    response.setLicenseUuid(value);
                    break;
                default:
                    // Unrecognised keys, including the empty key of a blank line, are logged
                    // together with the whole line.
                    logger.info(LangRemoteDeploy.get("service.package.ssh.detect.unknown", line));
                    break;
            }
        }
        return response;
    }

    /**
     * Builds the installer's command-line flags. Full product options choose flags by kind, or -u
     * on update, then add -y for force and -i for a fresh install; transporter options choose by
     * target. Other option types throw LinuxDeploymentServiceException, and transporter options
     * with any other target throw FeatureNotSupportedException.
     */
    private String constructFullInstallerArgs(PackageOptions packageOptions, String targetFolder, boolean update, boolean force, PackageDeploymentService.TARGET target)
            throws LinuxDeploymentServiceException {
        String args;
        // full product
        if( packageOptions instanceof FullProductPackageOptions) {
            FullProductPackageOptions options = (FullProductPackageOptions) packageOptions;
            if( update ) { // update
                args = "-u --eula-accept";
            } else {
                // Example: ST with a local repository at /repo, bundles autosent, range 5000 to
                // 5010, director 8080, transporter 9000, force and target /opt/x gives -f
                // --eula-accept -c "/repo" -a -r 5000-5010 -d 8080 -p 9000 -y -i "/opt/x".
                switch (options.getKind()) {
                    case ST:
                        args = "-f --eula-accept";
                        if( options.isCreateLocalRepository() ) {
                            if( options.getRepositoryPath() != null && !options.getRepositoryPath().isEmpty() ) {
                                args +=  " " + MessageFormat.format("-c {0}", shellQuote(options.getRepositoryPath()));
                            } else {
                                args +=  " -c";
                            }
                        } else {
                            args +=  " -C";
                        }
                        if( options.isAutosendBundles() ) {
                            args +=  " -a";
                        }
                        if( options.getTransporterDataTransferPortRangeStart() != null
                                && options.getTransporterDataTransferPortRangeEnd() != null
                        ) {
                            // The ###### pattern prints numbers without grouping. A plain number
                            // format would render 10000 as 10,000 in an English locale.
                            args += " " + MessageFormat.format("-r {0,number,######}-{1,number,######}", options.getTransporterDataTransferPortRangeStart(), options.getTransporterDataTransferPortRangeEnd());
                        }
                        if( options.getDirectorUiPort() != null ) {
                            args += " " + MessageFormat.format("-d {0,number,######}", options.getDirectorUiPort());
                        }
                        if( options.getTransporterPort() != null ) {
                            args += " " + MessageFormat.format("-p {0,number,######}", options.getTransporterPort());
                        }
                        break;
                    // MT has no repository or port-range flags, only -a, -d and -p.
                    case MT:
                        args = "-m --eula-accept";
                        if( options.isAutosendBundles() ) {
                            args +=  " -a";
                        }
                        if( options.getDirectorUiPort() != null ) {
                            args += " " + MessageFormat.format("-d {0,number,######}", options.getDirectorUiPort());
                        }
                        if( options.getTransporterPort() != null ) {
                            args += " " + MessageFormat.format("-p {0,number,######}", options.getTransporterPort());
                        }
                        break;
                    // The full-product TRANSPORTER kind takes only the transporter port.
                    case TRANSPORTER:
                        args = "-t --eula-accept";
                        if( options.getTransporterPort() != null ) {
                            args += " " + MessageFormat.format("-p {0,number,######}", options.getTransporterPort());
                        }
                        break;
                    default:
                        throw new LinuxDeploymentServiceException("package type not supported: " + options.getKind());
                }
            }
            // force maps to -y for full products, but to -s for the transporter targets below.
            if( force ) {
                args += " -y";
            }
            // An update gets no -i flag for full products.
            if( !update ) {
                args += " " + MessageFormat.format("-i {0}", shellQuote(targetFolder));
            }
            // transporter
        } else if( packageOptions instanceof TransporterPackageOptions ) {
            switch (target) {
                case TRANSPORTER:
                case AWS_TRANSPORTER:
                    if( update ) {
                        args = "-u --eula-accept";
                    } else {
                        // Example: a fresh AWS_TRANSPORTER with port 4000, force and target /opt/t
                        // gives -p 4000 --eula-accept --pnp-cleanup -s -i "/opt/t".
                        args = MessageFormat.format("-p {0,number,######} --eula-accept", ((TransporterPackageOptions) packageOptions).getPort());
                    }
                    if (target.equals(PackageDeploymentService.TARGET.AWS_TRANSPORTER)) {
                        args += " --pnp-cleanup";
                    }
                    if( force ) {
                        args += " -s";
                    }
                    if( !update ) {
                        args += " " + MessageFormat.format("-i {0}", shellQuote(targetFolder));
                    }
                    break;
                // The physical transporter passes its port with -s plus --pam-conf, has no force
                // flag, and gets -i on updates too. Example: a fresh install with port 4000 and
                // /opt/t gives -s 4000 --pam-conf -i "/opt/t".
                case PHYSICAL_TRANSPORTER:
                    if( update ) {
                        args = "-u";
                    } else {
                        args = MessageFormat.format("-s {0,number,######} --pam-conf", ((TransporterPackageOptions) packageOptions).getPort());
                    }
                    args += " " + MessageFormat.format("-i {0}", shellQuote(targetFolder));
                    break;
                default:
                    // Any other target with transporter options, such as NAS_PRODUCT or
                    // FULL_PRODUCT, lands here.
                    throw new FeatureNotSupportedException();
            }

            // other types of package options are unsupported
        } else {
            throw new LinuxDeploymentServiceException("package options type is not supported: " + packageOptions.getClass().getSimpleName());
        }
        return args;
    }

    /**
     * Downloads a remote log into a local temp file and writes it to logger between start and end
     * markers; a missing or empty log logs nothing. Errors are printed and swallowed so callers in
     * finally blocks are not disturbed, and the local file is always deleted.
     */
    private void downloadLogAndDumpToLog(RemoteConsoleCommunicationService ssh, Connection connection, String remotePath) {
        File logFile = null;
        try {
            logFile = File.createTempFile("RemoteDeploy", ".log");
            DownloadRequest request = new DownloadRequest().setConnection(connection).setRemotePath(remotePath).setTargetFile(logFile);
            ssh.downloadFile(request);
            if (logFile.exists() && logFile.length() > 0) {
                logger.info(LangRemoteDeploy.get("service.package.ssh.download.log", remotePath));
                logger.info(LangRemoteDeploy.get("service.package.ssh.download.start"));
                logger.info(FileUtils.readFileToString(logFile, StandardCharsets.UTF_8));
                logger.info(LangRemoteDeploy.get("service.package.ssh.download.end"));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            FileUtils.deleteQuietly(logFile);
        }
    }

    /**
     * Example: /opt becomes /opt/, and /opt/ stays as it is. A null path throws
     * NullPointerException.
     */
    private String addTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Wraps the value in double quotes and backslash-escapes the four characters the shell still
     * treats specially inside them. Example: the text a$b becomes "a\$b", which the shell reads
     * back as a$b.
     */
    private static String shellQuote(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\' || c == '$' || c == '`') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Strips a leading sudo password prompt mixed into command output, dropping everything up to
     * the first colon and the character after it. Example: [sudo] password for u: ubuntu gives
     * ubuntu. Text without the prompt is returned unchanged, and null text throws.
     */
    private String trimSudoPasswordText(String responseText) {
        if (responseText.startsWith("[sudo] password")) {
            responseText = responseText.substring(responseText.indexOf(":") + 2);
        }
        return responseText;
    }

    /**
     * Installs or updates the journal service. It reads the installed version and returns
     * ALREADY_EXIST when that version is in VERSION_JOURNAL_SERVICE_INSTALLER; otherwise it
     * uploads the installer, runs it in update mode and removes the package. Unlike
     * deployLinuxInstaller, it uploads no dependencies and fetches no install log.
     */
    public DeployPackageResponse deployJournalService(String targetFolder,
                                                      String tempFolder,
                                                      SshConnectionInfo connectionInfo,
                                                      ProgressListener pl,
                                                      boolean force,
                                                      boolean update,
                                                      boolean elevateInstallerRights,
                                                      PackageOptions options,
                                                      PackageDeploymentService.TARGET target,
                                                      boolean uploadCertificate) throws LinuxDeploymentServiceException {
        Connection connection = null;
        try {
            // connect
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(pl);

            // unpack options
            TransporterPackageOptions packageOptions = (TransporterPackageOptions) options;
            // key and fingerprint stay null unless the certificate branch below runs. deploy
            // passes uploadCertificate false, so from there they stay null.
            byte[] key = null;
            byte[] fingerprint = null;

            // create certificate and ID
            if( uploadCertificate && !update) {
                CertificatePair certificate = createCertificateFile(connection, ssh, tempFolder, packageOptions.getProductName());
                fingerprint = certificate.getFingerprint();
                key = createIdFile(connection, ssh, tempFolder);
            }

            File packageFile = packageOptions.getPackageFile();
            String fileName = packageFile.getName();

            pl.assertNotStopped().report(20);
            ssh.configureBuilder(connectionInfo, builder);

            // read the installed journal service version
            String version = "";
            // chmod on the journalservice folder doubles as an existence check: the version file
            // is read only when it succeeds. targetFolder comes without a trailing slash from
            // deploy, hence the leading slash in the path.
            ExecuteRequest versionRequest = builder.reset()
                    .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                    .setUseCommandWrap(elevateInstallerRights)
                    .build("chmod 777 " + shellQuote(targetFolder + "/journalservice"));
            if (!elevateInstallerRights) {
                builder.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
            }
            ExecuteResponse versionResult = ssh.execCmd(versionRequest);
            if (versionResult.isSuccess()) {
                versionRequest = builder.reset()
                        .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                        .setUseCommandWrap(elevateInstallerRights)
                        .build("cat " + shellQuote(targetFolder + "/journalservice/version"));
                if (!elevateInstallerRights) {
                    builder.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
                }
                versionResult = ssh.execCmd(versionRequest);
                if (versionResult.isSuccess()) {
                    version = versionResult.getResult();
                }
            }
            // An installed version listed in VERSION_JOURNAL_SERVICE_INSTALLER returns
            // ALREADY_EXIST with exit code 0 before any installer is uploaded. The log message
            // names the list's first entry.
            if( RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.contains(version) ) {
                logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.journal.service.already.exist", RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.get(0)));
                return new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST, 0, null, null);
            }

            // upload installer
            DateTime now = DatetimeUtils.getCurrentDatetime();
            long packageSize = packageFile.length();
            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.journal.service", fileName, RenderingUtils.prettyBytes(packageSize)));
            // Uploads with progress 20 to 80 and the default buffer size, unlike the installer
            // upload in deployLinuxInstaller.
            UploadRequest uploadRequest = new UploadRequest()
                    .setConnection(connection)
                    .setSourceFile(packageFile)
                    .setUploadPath(tempFolder)
                    .setProgressListener(pl.withSpan(20, 80));
            ssh.uploadFile(uploadRequest);
            int secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();
            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.journal.service.done", fileName, secondsSpent, RenderingUtils.prettyBytes(packageSize / (secondsSpent == 0 ? 1 : secondsSpent))));

            // run installer
            pl.assertNotStopped().report(80);

            // The uploaded installer gets mode 777. This command's result is replaced by the run
            // below and not checked.
            ExecuteRequest executeRequest = builder.reset()
                        .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                        .setUseCommandWrap(elevateInstallerRights)
                        .build("chmod 777 " + shellQuote(tempFolder + fileName));
            if (!elevateInstallerRights) {
                builder.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
            }
            ExecuteResponse installerRunResult = ssh.execCmd(executeRequest);
            // The installer always runs with -u, -s and the EULA accepted, whatever the update and
            // force flags say.
            executeRequest = builder.reset()
                    .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                    .setUseCommandWrap(elevateInstallerRights)
                    .build("bash " + shellQuote(tempFolder + fileName) + " -u --eula-accept -s");

            // This run's response alone decides FAILURE or DEPLOYED and supplies the exit code.
            installerRunResult = ssh.execCmd(executeRequest);
            if (installerRunResult.isFailure()) {
                logger.error(LangRemoteDeploy.get("service.package.ssh.running.installer.failed", fileName, installerRunResult.getResult(), installerRunResult.getExitCode()));
            } else {
                logger.info(LangRemoteDeploy.get("service.package.ssh.running.installer.done", fileName, targetFolder));
            }
            pl.report(95);
            // Only the package and dependency names are removed here.
            cleanUploadFile(tempFolder, packageOptions, ssh, builder);
            return new DeployPackageResponse(
                    installerRunResult.isFailure() ? DeployPackageResponse.RESULT.FAILURE : DeployPackageResponse.RESULT.DEPLOYED,
                    installerRunResult.getExitCode(),
                    key,
                    fingerprint);
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            pl.report(100);
        }
    }
}
