/*
 * Carries out remote deployment operations on AIX hosts reached over SSH: installing a transporter
 * package, detecting what is installed, uninstalling, reading or writing a key file, reading the
 * OS name and level, and removing a certificate. Each public operation first rejects endpoints
 * whose type is not SSH. For the cases it handles, it then builds an SshConnectionInfo from the
 * endpoint, opens its own connection through a RemoteConsoleCommunicationService from the factory,
 * and runs shell commands through an ExecuteRequest.Builder that the service configures.
 * Connections are closed in finally blocks, close failures are only logged, and any Throwable
 * leaves as AixDeploymentServiceException. The operations that report progress do so in steps and
 * report 100 from a finally block.
 */
package com.company.product.services.deploy.aix;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentService;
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
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;

/**
 * Stateless apart from the two loggers. Every call builds its own SSH service and connection, so
 * calls do not share remote state through this object.
 */
public class AixDeploymentServiceImpl implements AixDeploymentService {

    /**
     * Pause in milliseconds between stopping and starting the remote service in
     * restartTransporterService. Thread.sleep takes milliseconds, so this is 10 seconds.
     */
    private static final int WAIT_STOP_SERVICE = 10000;

    /**
     * Passed with loggerDump to RemoteConsoleCommunicationServiceFactory.create on every
     * operation. It also receives warnings, downloaded remote logs and unknown detection lines.
     */
    private Logger logger;
    /**
     * Handed only to the SSH service factory. This class never writes to it directly.
     */
    private Logger loggerDump;

    /**
     * Both loggers are stored as given. No null check is made, so a null logger fails only when it
     * is first used.
     */
    public AixDeploymentServiceImpl(Logger logger, Logger loggerDump) {
        this.logger = logger;
        this.loggerDump = loggerDump;
    }

    /**
     * Only PHYSICAL_TRANSPORTER targets are handled. Any other target throws before a connection
     * is opened. The connection itself is opened and closed inside deployAixInstaller.
     */
    @Override
    public DeployPackageResponse deploy(DeployPackageRequest request) throws AixDeploymentServiceException {
        // Everything, including the AixDeploymentServiceException thrown just below, passes
        // through the catch, so callers get a wrapped exception whose cause is the original one.
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new AixDeploymentServiceException("not implemented");
            }
            // The read timeout is raised to the install limit because the installer runs over this
            // connection and can take long. No retry count is set here, unlike the other
            // operations, so the SshConnectionInfo default applies.
            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.AIX, endpointInfo.getCredentials())
                    .setReadTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT);
            connectionInfo.setTransporterHostProxyInfoDto(request.getTransporterHostProxyInfoDto());

            String targetFolder = request.getTargetFolder();
            // The temp folder gets a trailing slash because command lines below append file names
            // to it directly. For example, "/tmp/up" becomes "/tmp/up/".
            String tempFolder = addTrailingSlash(request.getTempFolder());

            // uploadCertificate is always true from here, so a fresh install also creates and
            // uploads the id and certificate files.
            switch (request.getTarget()) {
                case PHYSICAL_TRANSPORTER:
                    return deployAixInstaller(
                            targetFolder, tempFolder,
                            connectionInfo, request.getProgressListener(),
                            request.isForce(),
                            request.isUpdate(),
                            request.isElevateInstallerRights(),
                            request.getOptions(),
                            request.getTarget(),
                            true);
                // Any other target ends here. The catch below then wraps this exception once more.
                default:
                    throw new AixDeploymentServiceException("target type is not supported: " + request.getTarget());
            }
        } catch (Throwable t) {
            throw new AixDeploymentServiceException(t);
        }
    }

    /**
     * Uploads a detection script to /tmp, runs it, and parses its key=value output into
     * DetectionInfo. Progress goes 20, 40 and 80, then 100 from the finally block.
     */
    @Override
    public DetectProductResponse detect(DetectProductRequest request) throws AixDeploymentServiceException {
        // Kept outside the try so the finally block can close whatever connection was opened, even
        // when a later step fails.
        Connection connection = null;
        ProgressListener pl = request.getProgressListener();
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new AixDeploymentServiceException("not implemented");
            }


            // assertNotStopped lets a caller cancel the operation before the connection is opened.
            pl.assertNotStopped().report(20);

            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.AIX, endpointInfo.getCredentials());
            // A single attempt keeps detection from retrying against unreachable hosts. The other
            // non-deploy operations set the same count.
            connectionInfo.setRetryCount(1);
            connectionInfo.setTransporterHostProxyInfoDto(request.getTransporterHostProxyInfoDto());
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            // The progress listener doubles as stop listener, so a cancel request can also
            // interrupt commands run through this builder.
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(pl);
            ssh.configureBuilder(connectionInfo, builder);

            pl.assertNotStopped().report(40);

            // The script path is local. Only its file name is used remotely, because the upload
            // lands in /tmp under that name.
            File detectScriptFile = new File(request.getDetectScriptPath());

            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.detect", detectScriptFile.getName()));

            UploadRequest uploadRequest = new UploadRequest()
                    .setConnection(connection)
                    .setSourceFile(detectScriptFile)
                    .setUploadPath("/tmp")
                    .setBufferSize(DeployUtils.EXTEND_SCP_BUFFER_SIZE);
            ssh.uploadFile(uploadRequest);

            // An ampersand in the script name is escaped so the shell does not read it as a
            // background operator. For example, "a&b.sh" runs as /tmp/a\&b.sh.
            ExecuteRequest executeRequest = builder.reset()
                    .setMaxExecTimeout(RemoteDeployConstants.MAX_DETECT_SCRIPT_TIMEOUT)
                    .build("/tmp/" + detectScriptFile.getName().replace("&", "\\&"));
            ExecuteResponse runResult = ssh.execCmd(executeRequest);
            pl.report(80);
            DetectProductResponse response;
            // Success needs both a successful run and non-empty output. A script that exits
            // cleanly but prints nothing counts as failure, and only the exit code is passed back.
            if (runResult.isSuccess() && runResult.getResult() != null && !runResult.getResult().isEmpty()) {
                response = new DetectProductResponse().setSuccess(true)
                        .setExitCode(runResult.getExitCode());
                response.setDetectionInfo(parseResponse(runResult));
            } else {
                response = new DetectProductResponse().setSuccess(false)
                        .setExitCode(runResult.getExitCode());
            }
            return response;
        } catch (Throwable t) {
            throw new AixDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    logger.warn(t.getMessage(), t);
                }
            }
            // Runs even when the endpoint type check fails, because the listener is obtained
            // before the try.
            pl.report(100);
        }
    }

    /**
     * Lightweight detection that only tests for the director and transporter folders under the
     * target folder and reads the transporter version file. No script is uploaded.
     */
    @Override
    public SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws AixDeploymentServiceException {
        Connection connection = null;
        ProgressListener pl = request.getProgressListener();
        try {
            EndpointInfo endpointInfo = request.getEndpoint();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new AixDeploymentServiceException("not implemented");
            }


            pl.assertNotStopped().report(10);

            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.AIX, endpointInfo.getCredentials());
            connectionInfo.setRetryCount(1);
            connectionInfo.setTransporterHostProxyInfoDto(request.getTransporterHostProxyInfoDto());
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(pl);
            ssh.configureBuilder(connectionInfo, builder);

            pl.assertNotStopped().report(30);

            // With the trailing slash added, "/opt/app" and "/opt/app/" both lead to the same
            // paths, such as '/opt/app/director'.
            String targetFolder = addTrailingSlash(request.getTargetFolder());
            // Each path is single-quoted through shellQuote, so spaces or quotes in the target
            // folder reach test -e as one argument.
            ExecuteResponse directorResult = ssh.execCmd(builder.reset().build("test -e " + shellQuote(targetFolder + "director")));
            ExecuteResponse transporterResult = ssh.execCmd(builder.reset().build("test -e " + shellQuote(targetFolder + "transporter")));
            // Starts empty so a missing folder or an unreadable version file yields "" rather than
            // null in the response.
            String version = "";
            if (transporterResult.isSuccess()) {
                ExecuteResponse versionResult = ssh.execCmd(builder.reset().build("cat " + shellQuote(targetFolder + "transporter/version")));
                if (versionResult.isSuccess()) {
                    version = versionResult.getResult();
                }
            }

            // The transporter counts as installed only when its folder exists and the version file
            // gave non-blank text. A folder with an empty or unreadable version file sets only
            // TransporterFolderExists.
            boolean transporterInstalled = transporterResult.isSuccess() && !version.isBlank();
            // Installed is true when either folder exists. The director result is taken from the
            // folder test alone.
            return new SimpleDetectProductResponse()
                    .setInstalled(directorResult.isSuccess() || transporterResult.isSuccess())
                    .setTransporterInstalled(transporterInstalled)
                    .setTransporterFolderExists(transporterResult.isSuccess())
                    .setTransporterVersion(version)
                    .setDirectorInstalled(directorResult.isSuccess());
        } catch (Throwable t) {
            // Everything thrown above is wrapped, so callers see one exception type from this
            // method.
            throw new AixDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    logger.warn(t.getMessage(), t);
                }
            }
            pl.report(100);
        }

    }

    /**
     * Runs each uninstall script in request order. The remote uninstall log is pulled into the
     * local log in any case, and errors are collected or ignored according to isIgnoreErrors.
     */
    @Override
    public void uninstall(UninstallPackageRequest request) throws AixDeploymentServiceException {
        Connection connection = null;
        ProgressListener pl = request.getProgressListener();
        try {
            EndpointInfo endpointInfo = request.getEndpoint();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new AixDeploymentServiceException("not implemented");
            }

            // Progress goes 10 before connecting, 40 once connected, 80 after the scripts, and 100
            // in the finally block.
            pl.assertNotStopped().report(10);

            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.AIX, endpointInfo.getCredentials());
            connectionInfo.setRetryCount(1);
            // The proxy info comes from the endpoint here, while detect and deploy take it from
            // the request.
            connectionInfo.setTransporterHostProxyInfoDto(endpointInfo.getTransporterHostProxyInfoDto());

            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(request.getProgressListener());

            ssh.configureBuilder(connectionInfo, builder);

            pl.assertNotStopped().report(40);

            // This inner try exists so the log download in its finally runs after the scripts,
            // whether or not a script failed.
            try {
                ExecuteResponse out;
                // Each entry is run as a command line. With command wrapping switched off, the
                // script string is handed to the builder without the usual wrapping.
                for (String scriptPath : request.getUninstallScripts()) {
                    // Reset on every pass so a response from an earlier script is never checked
                    // against a later one.
                    out = null;
                    try {
                        ExecuteRequest executeRequest = builder.reset()
                                .setUseCommandWrap(false)
                                .setMaxExecTimeout(RemoteDeployConstants.MAX_UNINSTALL_SCRIPT_TIMEOUT)
                                .build(scriptPath);
                        out = ssh.execCmd(executeRequest);
                    } catch (Exception e) {
                        // With ignoreErrors set, an exception from one script is logged and the
                        // loop goes on. out stays null, so the failure check below is skipped for
                        // that script.
                        if (!request.isIgnoreErrors()) {
                            throw e;
                        } else {
                            logger.warn(e.getMessage(), e);
                        }
                    }

                    // A script that runs but reports failure stops the loop with its exit code in
                    // the message, unless errors are ignored. Later scripts are then not run.
                    if (out != null && out.isFailure() && !request.isIgnoreErrors()) {
                        throw new AixDeploymentServiceException(LangRemoteDeploy.get("service.package.ssh.uninstall.error", out.getExitCode()));
                    }
                }
                pl.report(80);

            } finally {
                // downloadLogAndDumpToLog catches every Throwable itself, so a missing log file
                // cannot hide the exception that led here.
                downloadLogAndDumpToLog(ssh, connection, "/tmp/nkv-uninstall.log");
            }
        } catch (Throwable t) {
            throw new AixDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    logger.warn(t.getMessage(), t);
                }
            }
            pl.report(100);
        }

    }

    /**
     * Reads the id and key file at the target path and, unless only detection is asked for, writes
     * a new id-and-key file there and restarts the service. The result is NOT_EXIST, ALREADY_EXIST
     * or INJECTED, together with the key in hex.
     */
    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws AixDeploymentServiceException {
        Connection connection = null;
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new AixDeploymentServiceException("not implemented");
            }
            // id and key stay null until found in the existing file or generated. A key left null
            // means nothing was found and nothing was injected.
            byte[] id = null;
            byte[] key = null;
            DetectOrInjectKeyResponse.RESULT result = DetectOrInjectKeyResponse.RESULT.NOT_EXIST;

            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.AIX, endpointInfo.getCredentials());
            connectionInfo.setRetryCount(1);
            connectionInfo.setTransporterHostProxyInfoDto(request.getTransporterHostProxyInfoDto());
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            // Only the exit status of test -e matters. Success means the target path exists.
            ExecuteResponse checkResult = ssh.execCmd(builder.reset().build("test -e " + shellQuote(request.getTargetFile())));
            // The copies of the key file live in a folder of the login user's own under /tmp, with a
            // random name and mode 700, so no other user can read or plant them. It is removed at the end.
            String keyFolder = "/tmp/bhsvc." + UUID.randomUUID();
            // keyCopy is the only name used inside the private folder for both the downloaded copy
            // and the uploaded content.
            String keyCopy = keyFolder + "/bhsvc.id";
            ssh.execCmd(builder.reset().setSudoMode(ExecuteRequest.SUDO_MODE.SKIP).build("mkdir -m 700 " + keyFolder));

            // The target is copied into that folder and made readable so the download step can read
            // it. The copy is removed afterwards.
            if (checkResult.isSuccess()) {
                // The copy is needed because the file is downloaded from keyCopy and not from the
                // target path itself.
                ssh.execCmd(builder.reset().build("cp " + shellQuote(request.getTargetFile()) + " " + keyCopy));
                ssh.execCmd(builder.reset().build("chmod 644 " + keyCopy));
                // Returns null when the download produced no file or an empty file.
                byte[] fileContent = downloadRemoteFileAndGetContent(connection, ssh, keyCopy);
                // In the default mode, a file holding both id and key ends the work with
                // ALREADY_EXIST. A file with only an id keeps that id, so a new key can be paired
                // with it below.
                if (!request.isInjectOnly()) {
                    if (DeployUtils.containsIdAndKey(fileContent)) {
                        key = DeployUtils.extractKey(fileContent);
                        result = DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST;
                    } else if (DeployUtils.containsId(fileContent)) {
                        id = DeployUtils.extractId(fileContent);
                    }
                } else {
                    // In inject-only mode, any existing key is ignored and only the id is kept, so
                    // a new key replaces the old one for the same id.
                    id = DeployUtils.extractId(fileContent);
                }
                // Removes only the copy. The folder itself is removed after injection.
                ssh.execCmd(builder.reset().build("rm -rf " + keyCopy));
            }
            // Injection happens when no existing key was adopted and detection-only mode is off.
            // In inject-only mode key is always null here, so it always injects unless detectOnly
            // is also set.
            if (key == null && !request.isDetectOnly()) {
                // A new id is generated only when none could be read from the existing file.
                if (id == null) {
                    id = DeployUtils.generateId();
                }
                // Without a key in the request, a pre-shared key is derived from the id string and
                // a generated password. Otherwise the request's hex key is decoded.
                if (StringUtils.isEmpty(request.getKey())) {
                    key = EncryptionUtils.generatePresharedKey(DeployUtils.convertIdByteToString(id),
                            DeployUtils.generatePassword());
                } else {
                    key = DeployUtils.decodeHex(request.getKey());
                }
                // Stops before anything is uploaded when no key could be produced, such as a hex
                // decode that yields null.
                Objects.requireNonNull(key, "Pre-shared key must not be null");
                byte[] idAndKey = DeployUtils.concatIdAndKey(id, key);
                // The upload goes into the private folder, since getFullPathNoEndSeparator of
                // keyCopy is keyFolder, under the file name of the target path.
                UploadStreamRequest uploadRequest = new UploadStreamRequest()
                        .setConnection(connection)
                        .setStream(new ByteArrayInputStream(idAndKey))
                        .setUploadPath(FilenameUtils.getFullPathNoEndSeparator(keyCopy))
                        .setFileName(FilenameUtils.getName(request.getTargetFile()))
                        .setBufferSize(DeployUtils.EXTEND_SCP_BUFFER_SIZE);
                ssh.uploadStream(uploadRequest);
                // The target is then replaced by copying keyCopy over it. The target path is
                // quoted, while keyFolder and keyCopy contain only fixed text and a UUID.
                ssh.execCmd(builder.reset().build("cp " + keyCopy + " " + shellQuote(request.getTargetFile())));
                result = DetectOrInjectKeyResponse.RESULT.INJECTED;
                // Restarts the service after a new key is written. A failed start throws, and the
                // folder removal below is then skipped.
                restartTransporterService(ssh, builder);
            }
            // Reached on every path that does not throw, including detect-only runs and runs that
            // found an existing key.
            ssh.execCmd(builder.reset().build("rm -rf " + keyFolder));

            // The key is hex-encoded for the response. It is the adopted key, the injected key, or
            // null when nothing was found and nothing injected.
            return new DetectOrInjectKeyResponse(result, DeployUtils.encodeHex(key));
        } catch (Throwable t) {
            throw new AixDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    logger.warn(t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Reads the OS name with uname -s and the OS level with oslevel, and reports the display text
     * "name level". The exit code and OS type both come from the uname call.
     */
    @Override
    public DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws AixDeploymentServiceException {
        Connection connection = null;
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new AixDeploymentServiceException("not implemented");
            }

            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.AIX,
                    endpointInfo.getCredentials());
            connectionInfo.setRetryCount(1);
            connectionInfo.setTransporterHostProxyInfoDto(endpointInfo.getTransporterHostProxyInfoDto());
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            // Both commands run, whatever their outcome. Only the uname result decides osType.
            ExecuteResponse osNameResp = ssh.execCmd(builder.reset().build("uname -s"));
            // A sudo password prompt at the start of the output is cut off, then quotes, carriage
            // returns, newlines and tabs are removed. For example, "AIX\n" becomes "AIX".
            String osName = trimSudoPasswordText(osNameResp.getResult()).replaceAll("\"|\r|\n|\t", "");
            ExecuteResponse osVersionResp = ssh.execCmd(builder.reset().build("oslevel"));
            String osVersion = trimSudoPasswordText(osVersionResp.getResult()).replaceAll("\"|\r|\n|\t", "");
            // A failed uname leaves osType null, while osName and the display string still carry
            // whatever text was returned.
            String osType = osNameResp.isSuccess() ? osName : null;
            // For example, name "AIX" and level "7200-05" give the display text "AIX 7200-05".
            return new DetectOsVersionResponse(osNameResp.getExitCode(), osName + " " + osVersion, osVersion, osType);
        } catch (Throwable t) {
            throw new AixDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    logger.warn(t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Deletes the file at the target path when it exists, then restarts the service either way.
     * The result is CLEAR when a file was removed.
     */
    @Override
    public ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws AixDeploymentServiceException {
        Connection connection = null;
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new AixDeploymentServiceException("not implemented");
            }
            // Stays FAILURE when no file existed at the target path, even though the restart still
            // runs.
            ClearCertificateResponse.RESULT result = ClearCertificateResponse.RESULT.FAILURE;

            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.AIX, endpointInfo.getCredentials());
            connectionInfo.setRetryCount(1);
            connectionInfo.setTransporterHostProxyInfoDto(request.getTransporterHostProxyInfoDto());
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);


            // The target path is single-quoted for both the test and the removal, so paths with
            // spaces are treated as one argument.
            ExecuteResponse checkResult = ssh.execCmd(builder.reset().build("test -e " + shellQuote(request.getTargetFile())));
            if (checkResult.isSuccess()) {
                // The outcome of rm is not checked. CLEAR only means the file existed and removal
                // was issued.
                ssh.execCmd(builder.reset().build("rm -rf " + shellQuote(request.getTargetFile())));
                result = ClearCertificateResponse.RESULT.CLEAR;
            }
            // Runs whether or not a file was found, and throws when the service fails to start, so
            // CLEAR is reported only after a successful start.
            restartTransporterService(ssh, builder);
            return new ClearCertificateResponse(result);
        } catch (Throwable t) {
            throw new AixDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    logger.warn(t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Stops the service, waits, then starts it. Only the start's exit status is checked, so a stop
     * that fails, for example because the service was not running, does not abort the restart.
     */
    private void restartTransporterService(RemoteConsoleCommunicationService ssh,
                                           ExecuteRequest.Builder builder) throws AixDeploymentServiceException {
        try {
            // The result is not inspected. Exceptions from the call are still wrapped and thrown.
            runStartStop(ssh, builder, true);
            try {
                Thread.sleep(WAIT_STOP_SERVICE);
            } catch (InterruptedException e) {
                logger.warn(e.getMessage(), e);
                Thread.currentThread().interrupt();
            }
            // The builder is reset inside runStartStop, so the start command does not carry
            // settings from the stop.
            ExecuteResponse out = runStartStop(ssh, builder, false);
            if (out.isFailure()) {
                throw new AixDeploymentServiceException(LangRemoteDeploy.get("service.package.ssh.restart.failed", out.getExitCode()));
            }
            // Gives the started service time to come up before the caller goes on, for example
            // before returning INJECTED.
            Utils.sleepPeacefully(RemoteDeployConstants.TRANSPORTER_STARTUP_WAIT);
        } catch (Throwable t) {
            throw new AixDeploymentServiceException(t);
        }
    }

    /**
     * Builds and runs either the stop or the start command on the shared builder and returns the
     * raw response. The caller decides whether failure matters.
     */
    private ExecuteResponse runStartStop(RemoteConsoleCommunicationService ssh,
                                         ExecuteRequest.Builder builder,
                                         boolean isStop) throws AixDeploymentServiceException {
        try {
            ExecuteRequest request = builder.reset()
                    .build(generateStartStopServiceCommand(isStop));
            return ssh.execCmd(request);
        } catch (Throwable t) {
            throw new AixDeploymentServiceException(t);
        }
    }

    /**
     * true gives the stopsrc command and false gives the startsrc command. The start command sets
     * LIBPATH to the transporter folder for the service.
     */
    private String generateStartStopServiceCommand(boolean isStop) {
        return isStop
                ? "stopsrc -s nkv-bhsvc"
                : "startsrc -e LIBPATH=/opt/examplevendor/transporter/ -s nkv-bhsvc";
    }

    /**
     * Downloads a remote file into a local temp file and returns its bytes. It returns null when
     * nothing, or an empty file, arrived. The temp file is deleted in every case.
     */
    private byte[] downloadRemoteFileAndGetContent(Connection connection,
                                                   RemoteConsoleCommunicationService ssh,
                                                   String targetFile) throws IOException {
        byte[] fileContent = null;
        File tempFile = null;
        try {
            // A uniquely named temp file keeps concurrent calls from overwriting each other's
            // downloads.
            tempFile = File.createTempFile("RemoteDeploy", ".tmp");
            DownloadRequest downloadRequest = new DownloadRequest()
                    .setConnection(connection)
                    .setRemotePath(targetFile)
                    .setTargetFile(tempFile);
            ssh.downloadFile(downloadRequest);
            // Both an empty download and a missing file give null rather than an empty array, and
            // callers pass that on to the id and key parsers.
            if (tempFile.exists() && tempFile.length() > 0) {
                logger.info(LangRemoteDeploy.get("service.package.ssh.download.file", targetFile));
                fileContent = FileUtils.readFileToByteArray(tempFile);
            }
        } finally {
            // deleteQuietly accepts null, so a failed createTempFile does not raise a second
            // exception here.
            FileUtils.deleteQuietly(tempFile);
        }
        return fileContent;
    }

    /**
     * Uploads the package and its dependencies, runs the installer with arguments built from the
     * options, runs the dependency installers when it succeeded, and removes uploaded files before
     * and after. When requested on a fresh install, it also creates the id file and certificate
     * and returns their key and fingerprint.
     */
    private DeployPackageResponse deployAixInstaller(String targetFolder,
                                                     String tempFolder,
                                                     SshConnectionInfo connectionInfo,
                                                     ProgressListener pl,
                                                     boolean force,
                                                     boolean update,
                                                     boolean elevateInstallerRights,
                                                     PackageOptions options,
                                                     PackageDeploymentService.TARGET target,
                                                     boolean uploadCertificate) throws AixDeploymentServiceException {
        Connection connection = null;
        try {
            // The options must be TransporterPackageOptions. Anything else throws
            // ClassCastException, which the catch wraps.
            TransporterPackageOptions packageOptions = (TransporterPackageOptions) options;
            File packageFile = packageOptions.getPackageFile();
            String fileName = packageFile.getName();
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(pl);
            // Progress: 20 after connecting, the package upload spread over 20 to 80 through
            // withSpan, 80 after the dependencies, 95 after installing, 100 in the finally block.
            pl.assertNotStopped().report(20);
            ssh.configureBuilder(connectionInfo, builder);

            // Leftover id, certificate, package and dependency files from an earlier run are
            // removed first, so stale files cannot be used by this install.
            cleanUploadFiles(tempFolder, packageOptions, ssh, builder);

            // The upload is timed to log throughput in the message that follows.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            long packageSize = packageFile.length();
            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.installer", fileName, RenderingUtils.prettyBytes(packageSize)));
            UploadRequest uploadRequest = new UploadRequest()
                    .setConnection(connection)
                    .setSourceFile(packageFile)
                    .setUploadPath(tempFolder)
                    .setProgressListener(pl.withSpan(20, 80))
                    .setBufferSize(DeployUtils.EXTEND_SCP_BUFFER_SIZE);
            ssh.uploadFile(uploadRequest);
            // A zero-second upload would divide by zero, so it divides by 1. For example, 10 MB in
            // under a second is logged as 10 MB per second.
            int secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();
            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.installer.done",
                    fileName,
                    secondsSpent,
                    RenderingUtils.prettyBytes(packageSize / (secondsSpent == 0 ? 1 : secondsSpent))));

            // Dependencies are only uploaded here. They are installed after the main installer has
            // succeeded.
            for (Dependency dependency : packageOptions.getDependencies()) {
                now = DatetimeUtils.getCurrentDatetime();
                uploadRequest = new UploadRequest()
                        .setConnection(connection)
                        .setSourceFile(dependency.getFile())
                        .setUploadPath(tempFolder)
                        .setBufferSize(DeployUtils.EXTEND_SCP_BUFFER_SIZE);
                ssh.uploadFile(uploadRequest);
                secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();
                logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.dependency.done",
                        dependency.getFile().getName(),
                        secondsSpent,
                        RenderingUtils.prettyBytes(dependency.getFile().length() / (secondsSpent == 0 ? 1 : secondsSpent))));
            }

            pl.assertNotStopped().report(80);

            // Built before the certificate step so the -t and -c options can be appended to it.
            String args = constructFullInstallerArgs(options, targetFolder, update, force, target);

            byte[] key = null;
            byte[] fingerprint = null;
            // Updates keep the existing id and certificate, so key and fingerprint stay null and
            // are returned as null.
            if (uploadCertificate && !update) {
                CertificatePair certificate = createCertificateFile(connection, ssh, tempFolder, packageOptions.getProductName());
                fingerprint = certificate.getFingerprint();
                key = createIdFile(connection, ssh, tempFolder);
                // The folder is quoted and the fixed file name is appended outside the quotes. For
                // example, "/tmp/up/" gives '/tmp/up/'bhsvc.id, which the shell joins into one
                // path.
                args += " -t " + shellQuote(tempFolder) + "bhsvc.id -c " + shellQuote(tempFolder) + "certificate.pem";
            }

            // For example, tempFolder "/tmp/up/", file "setup.sh" and port 8080 give: sh
            // '/tmp/up/'setup.sh -s 8080 --pam-conf -i '/opt/t' -t ... -c ...
            String command = "sh " + shellQuote(tempFolder) + fileName.replace("&", "\\&") + " " + args;
            // setUseCommandWrap follows elevateInstallerRights, so the installer is wrapped only
            // when elevated rights are requested.
            ExecuteRequest executeRequest = builder.reset()
                    .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                    .setUseCommandWrap(elevateInstallerRights)
                    .build(command);
            if (!elevateInstallerRights) {
                builder.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
            }
            // The installer's exit status decides the deployment result returned below.
            ExecuteResponse installerRunResult = ssh.execCmd(executeRequest);

            // A failed installer is only logged here. Dependencies and the permission change are
            // skipped, and the FAILURE result is returned after cleanup.
            if (installerRunResult.isFailure()) {
                logger.error(LangRemoteDeploy.get("service.package.ssh.running.installer.failed", fileName, installerRunResult.getResult(), installerRunResult.getExitCode()));
            } else {
                // Each dependency runs with bash, accepting its EULA in silent mode. Their
                // outcomes are not checked and do not change the result.
                for (Dependency dependency : packageOptions.getDependencies()) {
                    executeRequest = builder.reset()
                            .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                            .setUseCommandWrap(elevateInstallerRights)
                            .build("bash " + shellQuote(tempFolder) + dependency.getFile().getName().replace("&", "\\&") + "  --eula-accept -s");
                    ssh.execCmd(executeRequest);
                    logger.info(LangRemoteDeploy.get("service.package.ssh.running.dependency.done", dependency.getFile().getName(), targetFolder));
                }
                logger.info(LangRemoteDeploy.get("service.package.ssh.running.installer.done", fileName, targetFolder));
                // Only applies when certificate upload was requested, which is always the case
                // from deploy.
                if (uploadCertificate) {
                    executeRequest = builder.reset()
                            .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                            .setUseCommandWrap(elevateInstallerRights)
                            .build("chmod 755 /opt/examplevendor/transporter/scripts");
                    ssh.execCmd(executeRequest);
                }
            }
            pl.report(95);
            // deploy only passes PHYSICAL_TRANSPORTER, so on that path the install log is not
            // downloaded.
            if (!PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER.equals(target)) {
                downloadLogAndDumpToLog(ssh, connection, "/tmp/nkv-install.log");
            }

            // Removes the uploaded id file, certificate, package and dependency files once the
            // install has been run. This cleanup is skipped when an exception occurs earlier.
            cleanUploadFiles(tempFolder, packageOptions, ssh, builder);

            // FAILURE or DEPLOYED follows the installer's exit status. Key and fingerprint are
            // null unless the certificate step ran.
            return new DeployPackageResponse(
                    installerRunResult.isFailure() ? DeployPackageResponse.RESULT.FAILURE : DeployPackageResponse.RESULT.DEPLOYED,
                    installerRunResult.getExitCode(),
                    key,
                    fingerprint);
        } catch (Throwable t) {
            throw new AixDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    logger.warn(t.getMessage(), t);
                }
            }
            pl.report(100);
        }
    }

    /**
     * Issues rm -f for the id file, certificate, package and each dependency in the temp folder.
     * rm -f ignores files that are missing, so this works on a clean folder too.
     */
    private void cleanUploadFiles(String tempFolder, TransporterPackageOptions packageOptions, RemoteConsoleCommunicationService ssh, ExecuteRequest.Builder builder) throws IOException, InterruptedException {

        // The outcomes are not checked, so a file that cannot be removed does not stop the
        // deployment.
        ssh.execCmd(builder.reset().build("rm -f " + shellQuote(tempFolder) + "bhsvc.id"));
        ssh.execCmd(builder.reset().build("rm -f " + shellQuote(tempFolder) + "certificate.pem"));
        ssh.execCmd(builder.reset().build("rm -f " + shellQuote(tempFolder) + packageOptions.getPackageFile().getName().replace("&", "\\&")));

        // The names are the local dependency file names, the same ones the uploads used.
        for (Dependency dependency : packageOptions.getDependencies()) {
            ssh.execCmd(builder.reset().build("rm -f " + shellQuote(tempFolder) + dependency.getFile().getName().replace("&", "\\&")));
        }
    }

    /**
     * Generates a combined id-and-key blob, uploads it as bhsvc.id into the folder, and returns
     * only the key part for the response.
     */
    private byte[] createIdFile(Connection connection,
                                RemoteConsoleCommunicationService ssh,
                                String folder) throws IOException {
        // The key is taken from the same blob that is uploaded, so the returned key matches the
        // remote file.
        byte[] idAndKey = DeployUtils.generateIdAndKey();
        byte[] key = DeployUtils.extractKey(idAndKey);
        UploadStreamRequest request = new UploadStreamRequest()
                .setConnection(connection)
                .setStream(new ByteArrayInputStream(idAndKey))
                .setUploadPath(folder)
                .setFileName("bhsvc.id");
        ssh.uploadStream(request);
        return key;
    }

    /**
     * Generates a certificate whose subject and issuer are both "<product> Transporter", uploads
     * its PEM text as certificate.pem, and returns the pair so the caller can use its fingerprint.
     */
    private CertificatePair createCertificateFile(Connection connection,
                                                  RemoteConsoleCommunicationService ssh,
                                                  String folder,
                                                  String productName) throws IOException, WindowsServiceControlException {
        // MessageFormat puts the product name in place of {0}. A null name yields "null
        // Transporter".
        String subject = MessageFormat.format("{0} Transporter", productName);
        String issuer = MessageFormat.format("{0} Transporter", productName);
        CertificatePair pair = DeployUtils.generateCertificate(subject, issuer);
        // getBytes() uses the platform default charset.
        InputStream inputStream = new ByteArrayInputStream(pair.getPem().getBytes());
        UploadStreamRequest uploadRequest = new UploadStreamRequest()
                .setConnection(connection)
                .setStream(inputStream)
                .setUploadPath(folder)
                .setFileName("certificate.pem");
        ssh.uploadStream(uploadRequest);
        return pair;
    }

    /**
     * Turns the detection script's output, one key=value per line, into DetectionInfo. Keys are
     * matched case-insensitively and unknown keys are logged. An invalid number or an unknown
     * install type throws.
     */
    private DetectionInfo parseResponse(ExecuteResponse runResult) {
        DetectionInfo response = new DetectionInfo();
        // Only "\n" splits lines, and the trim then removes a trailing "\r" from each line.
        String[] resultLines = runResult.getResult().split("\n");
        for (String line : resultLines) {
            line = line.trim();
            // Only the text between the first and second "=" is kept as the value. For example,
            // "a=b=c" gives "b". A line without "=" gets "".
            String[] properties = line.split("=");
            // A blank line yields key "", which goes to the default branch and is logged as
            // unknown.
            String key = properties.length > 0 ? properties[0].toLowerCase() : "";
            String value = properties.length > 1 ? properties[1] : "";
            switch (key.toLowerCase()) {
                // The raw value is kept as fingerprint. An empty value sets UNKNOWN. A value
                // matching none of the checks leaves the host type unset.
                case "system" -> {
                    response.setSystemFingerprint(value);
                    if (org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        response.setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE.UNKNOWN);
                    } else if (value.toLowerCase().contains("linux wdmycloud")) {
                        response.setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE.WD_NAS);
                    } else if (value.toLowerCase().contains("linux nas")) {
                        response.setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE.QNAP_NAS);
                    } else if (value.toLowerCase().contains("synology")) {
                        response.setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE.SYNOLOGY_NAS);
                    }
                }
                // Only the exact string "1" means supported. Any other value, including "true",
                // gives false.
                case "supported_target" -> response.setTargetSupported("1".equals(value));
                // An empty upload_path falls back to /tmp, the folder detect itself uploads to.
                case "upload_path" ->
                        response.setUploadPath(org.apache.commons.lang3.StringUtils.isEmpty(value) ? "/tmp" : value);
                case "install_path" -> response.setInstallPath(value);
                // An empty value leaves version and build unset.
                case "version" -> {
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        // Removes everything but digits, dots and carets, because the caret inside
                        // the brackets is literal. For example, "v5.2.1-344" becomes "5.2.1344".
                        value = value.replaceAll("[^0-9^.]", "");
                        int dotCount = value.length() - value.replace(".", "").length();
                        if (dotCount == 3) {
                            response.setVersion(value).setBuild(value.substring(value.lastIndexOf(".") + 1));
                        } else {
                            response.setVersion(value + ".0").setBuild("0");
                        }
                    }
                }
                // A comma-separated list. Each entry is used later as a command line in uninstall.
                case "uninstall" -> {
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        String[] uninstallScripts = value.split(",");
                        response.setUninstallScripts(uninstallScripts);
                    }
                }
                case "addon_url" -> {
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        String[] addons = value.split(",");
                        response.setRequiredAddons(addons);
                    }
                }
                // Single letters map to product types: f full, m MT, t transporter. Any other
                // non-empty value aborts parsing.
                case "install_type" -> {
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        RemoteDeployConstants.INSTALLED_PRODUCT_TYPE type;
                        switch (value) {
                            case "f" -> type = RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.FULL;
                            case "m" -> type = RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.MT;
                            case "t" -> type = RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.TRANSPORTER;
                            // This exception escapes parseResponse, and detect wraps it, so one
                            // bad line fails the whole detection.
                            default -> throw new FeatureNotSupportedException("unknown installed product type: " + value);
                        }
                        response.setInstalledProductType(type);
                    }
                }
                // The port values below use Integer.valueOf, so non-numeric text throws
                // NumberFormatException, and detect wraps that.
                case "port_transporter" -> {
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        response.setTransporterPort(Integer.valueOf(value));
                    }
                }
                case "port_director" -> {
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        response.setDirectorPort(Integer.valueOf(value));
                    }
                }
                case "range_start_transporter" -> {
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        response.setTransporterPortRangeStart(Integer.valueOf(value));
                    }
                }
                case "range_end_transporter" -> {
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        response.setTransporterPortRangeEnd(Integer.valueOf(value));
                    }
                }
                case "repository" -> response.setRepositoryPath(value);
                // Boolean.valueOf gives true only for "true" in any case. Other text gives false
                // and does not throw.
                case "repository_create" -> {
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        response.setRepositoryCreate(Boolean.valueOf(value));
                    }
                }
                case "call_home" -> {
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        response.setAutosendBundles(Boolean.valueOf(value));
                    }
                }
                case "med" -> {
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
                        response.setMaintenanceEndDate(Long.valueOf(value));
                    }
                }
                case "license_uuid" -> response.setLicenseUuid(value);
                // Unrecognised lines, including blank ones, are only logged and do not stop
                // parsing.
                default -> logger.info(LangRemoteDeploy.get("service.package.ssh.detect.unknown", line));
            }
        }
        return response;
    }

    /**
     * Builds the installer argument string from the options. Full product options produce mode,
     * repository, port and install path flags. Transporter options produce port or update flags
     * plus the install path, and only for the physical transporter target.
     */
    private String constructFullInstallerArgs(PackageOptions packageOptions, String targetFolder, boolean update, boolean force, PackageDeploymentService.TARGET target) throws AixDeploymentServiceException {
        String args;
        if (packageOptions instanceof FullProductPackageOptions) {
            FullProductPackageOptions options = (FullProductPackageOptions) packageOptions;
            // An update uses "-u --eula-accept" and skips all kind-specific flags, and below it
            // also skips the install path.
            if (update) {
                args = "-u --eula-accept";
            } else {
                // ST is the only kind with repository, auto-send and port range flags. MT leaves
                // out the repository and range flags, and TRANSPORTER keeps only the port.
                switch (options.getKind()) {
                    case ST -> {
                        args = "-f --eula-accept";
                        // -c creates a local repository, with the quoted path when one is given.
                        // -C is used when no repository is to be created.
                        if (options.isCreateLocalRepository()) {
                            if (options.getRepositoryPath() != null && !options.getRepositoryPath().isEmpty()) {
                                args += " " + MessageFormat.format("-c {0}", shellQuote(options.getRepositoryPath()));
                            } else {
                                args += " -c";
                            }
                        } else {
                            args += " -C";
                        }
                        if (options.isAutosendBundles()) {
                            args += " -a";
                        }
                        if (options.getTransporterDataTransferPortRangeStart() != null && options.getTransporterDataTransferPortRangeEnd() != null) {
                            // The "######" pattern prints numbers without grouping separators. For
                            // example, 50000 and 50100 give "-r 50000-50100" rather than "50,000".
                            args += " " + MessageFormat.format("-r {0,number,######}-{1,number,######}", options.getTransporterDataTransferPortRangeStart(), options.getTransporterDataTransferPortRangeEnd());
                        }
                        if (options.getDirectorUiPort() != null) {
                            args += " " + MessageFormat.format("-d {0,number,######}", options.getDirectorUiPort());
                        }
                        if (options.getTransporterPort() != null) {
                            args += " " + MessageFormat.format("-p {0,number,######}", options.getTransporterPort());
                        }
                    }
                    case MT -> {
                        args = "-m --eula-accept";

                        if (options.isAutosendBundles()) {
                            args += " -a";
                        }
                        if (options.getDirectorUiPort() != null) {
                            args += " " + MessageFormat.format("-d {0,number,######}", options.getDirectorUiPort());
                        }
                        if (options.getTransporterPort() != null) {
                            args += " " + MessageFormat.format("-p {0,number,######}", options.getTransporterPort());
                        }
                    }
                    case TRANSPORTER -> {
                        args = "-t --eula-accept";
                        if (options.getTransporterPort() != null) {
                            args += " " + MessageFormat.format("-p {0,number,######}", options.getTransporterPort());
                        }
                    }
                    default -> throw new AixDeploymentServiceException("package type not supported: " + options.getKind());
                }
            }
            // -y is added for forced installs, whether or not this is an update.
            if (force) {
                args += " -y";
            }
            // The install path goes last and is quoted. For example, "/opt/my app" gives -i
            // '/opt/my app'.
            if (!update) {
                args += " " + MessageFormat.format("-i {0}", shellQuote(targetFolder));
            }
        } else if (packageOptions instanceof TransporterPackageOptions) {
            // Only the physical transporter target is handled. Other targets throw
            // FeatureNotSupportedException.
            switch (target) {
                case PHYSICAL_TRANSPORTER -> {
                    if (update) {
                        args = "-u";
                    } else {
                        // For example, port 8080 gives "-s 8080 --pam-conf". The same pattern
                        // keeps a port such as 10000 from turning into "10,000".
                        args = MessageFormat.format("-s {0,number,######} --pam-conf", ((TransporterPackageOptions) packageOptions).getPort());
                    }
                    // Unlike the full-product branch, the install path is added here for updates
                    // too. For example, an update gives "-u -i '/opt/t'".
                    args += " " + MessageFormat.format("-i {0}", shellQuote(targetFolder));
                }
                default -> throw new FeatureNotSupportedException();
            }
        } else {
            // Any other options type, including null, ends here. A null instance reaches this
            // branch and then fails on getClass().
            throw new AixDeploymentServiceException("package options type is not supported: " + packageOptions.getClass().getSimpleName());
        }
        return args;
    }

    /**
     * Downloads a remote log into a temp file and writes its text to the logger between start and
     * end markers. Every failure is only logged, so callers can use it in finally blocks.
     */
    private void downloadLogAndDumpToLog(RemoteConsoleCommunicationService ssh, Connection connection, String remotePath) {
        File logFile = null;
        try {
            logFile = File.createTempFile("RemoteDeploy", ".log");

            DownloadRequest request = new DownloadRequest()
                    .setConnection(connection)
                    .setRemotePath(remotePath)
                    .setTargetFile(logFile);
            ssh.downloadFile(request);

            // A missing or empty log writes nothing, not even the markers.
            if (logFile.exists() && logFile.length() > 0) {
                logger.info(LangRemoteDeploy.get("service.package.ssh.download.log", remotePath));
                logger.info(LangRemoteDeploy.get("service.package.ssh.download.start"));
                logger.info(FileUtils.readFileToString(logFile, StandardCharsets.UTF_8));
                logger.info(LangRemoteDeploy.get("service.package.ssh.download.end"));
            }
        } catch (Throwable t) {
            logger.warn(t.getMessage(), t);
        } finally {
            FileUtils.deleteQuietly(logFile);
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it as one literal word. For example, it's becomes 'it'\''s'. A null value gives 'null'.
     */
    private String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * For example, "/tmp" becomes "/tmp/" and "/tmp/" stays unchanged. A null path throws
     * NullPointerException.
     */
    private String addTrailingSlash(String path) {
        return path.endsWith("/")
                ? path
                : path + "/";
    }

    /**
     * Removes a leading sudo password prompt from command output. For example, "[sudo] password
     * for u: AIX" becomes "AIX", skipping the colon and the space after it.
     */
    private String trimSudoPasswordText(String responseText) {
        // Only a prompt at the very start is removed. Output without it is returned unchanged.
        if (responseText.startsWith("[sudo] password")) {
            responseText = responseText.substring(responseText.indexOf(":") + 2, responseText.length());
        }
        return responseText;
    }


}
