/*
 * Runs the PackageDeploymentServiceImpl jobs for a Linux host reached over SSH through
 * LinuxHostFixture.endpoint: detect, simple detect, deploy, uninstall, detect-or-inject key, OS
 * version and certificate clearing. The SSH host is this machine, so each test checks a job's
 * remote effects directly on the local file system. A new LinuxHostFixture is built before each
 * test and closed after it. It provides a temporary work folder, a fake installer that writes its
 * arguments to args.txt, and a fake init script that appends each call to service.log. A test lays
 * out files under the fixture's folders, calls one job, and then compares the response with the
 * installer arguments, the bhsvc.id file and the recorded service calls.
 */
package com.company.product.services.deploy.linux;

import static com.company.product.StandInHosts.PASSWORD;
import static com.company.product.StandInHosts.SUDO_PASSWORD_USER;
import static com.company.product.StandInHosts.SUDO_USER;
import static com.company.product.services.deploy.linux.LinuxHostFixture.endpoint;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.StandInHosts;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentService.TARGET;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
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
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.core.model.FullProductPackageOptions;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The seven jobs of PackageDeploymentServiceImpl for a Linux host over SSH, against the OpenSSH
 * stand-in on 127.0.0.1:2222 (this machine). Jobs that restart the service wait 40 s each.
 */
class LinuxHostJobsTest {
    /**
     * JUnit creates a new test instance for each test method by default, so every test also gets
     * its own service.
     */
    private final PackageDeploymentService service = new PackageDeploymentServiceImpl(StandInHosts.LOG, StandInHosts.LOG_DUMP);
    private LinuxHostFixture host;

    @BeforeEach
    void setUp() throws IOException {
        // Each test gets a new temp folder under /tmp and an installer that exits with 0, so
        // arguments, logs and state files from one test never reach the next.
        host = new LinuxHostFixture();
    }

    @AfterEach
    void tearDown() throws IOException {
        // Runs even when a test fails. This matters because the init script lives at a fixed path
        // under /etc/init.d that every test shares, and a leftover script would change what the
        // next test's service calls record.
        host.close();
    }

    /**
     * Every deploy uses the fixture's opt folder as the target folder, which is why the expected
     * installer arguments end with "-i" and that folder for fresh installs.
     */
    private DeployPackageRequest deployRequest(String user, TARGET target, PackageOptions options) {
        return new DeployPackageRequest()
                .setEndpointInfo(endpoint(user))
                .setTarget(target)
                .setTargetFolder(host.opt.toString())
                .setProgressListener(new StandInHosts.Progress())
                .setOptions(options);
    }

    /**
     * The port shows up in the recorded arguments as "-p 4000" for a transporter and as "-s 4000"
     * for a physical transporter. The package file is the fixture's installer, whose name starts
     * with the work folder's name, so its upload to /tmp is removed on close.
     */
    private TransporterPackageOptions transporterPackage() {
        TransporterPackageOptions options = new TransporterPackageOptions().setPort(4000).setProductName("Demo");
        options.setPackageFile(host.installer.toFile());
        return options;
    }

    /** The file is the 101-byte id, '\n', key layout and holds the given key. */
    private static void assertIdAndKeyFile(Path file, byte[] key) throws IOException {
        // The job creates the id, so only the layout and the key are compared, not the id bytes.
        byte[] content = Files.readAllBytes(file);
        assertEquals(101, content.length);
        assertEquals('\n', content[36]);
        assertArrayEquals(key, DeployUtils.extractKey(content));
    }

    @Test
    void detectRunsTheScriptAndParsesItsLines() throws Exception {
        // The script prints key=value lines, and the job maps each key it knows to a DetectionInfo
        // field. The user line is printed but not asserted.
        Path script = host.script("detect.sh", "#!/bin/sh\n"
                + "echo system=Linux host\necho supported_target=1\necho install_path=/opt/x\n"
                + "echo version=10.11.0.12345\necho install_type=t\necho port_transporter=9446\n"
                + "echo uninstall=/opt/x/u1.sh,/opt/x/u2.sh\necho user=$(id -un)\n");
        DetectProductResponse response = service.detect(new DetectProductRequest()
                .setEndpointInfo(endpoint(SUDO_USER))
                .setProgressListener(new StandInHosts.Progress())
                .setDetectScriptPath(script.toString()));

        assertTrue(response.isSuccess());
        DetectionInfo info = response.getDetectionInfo();
        assertEquals("Linux host", info.getSystemFingerprint());
        assertTrue(info.isTargetSupported());
        assertEquals("/opt/x", info.getInstallPath());
        assertEquals("10.11.0.12345", info.getVersion());
        // The build is the last dotted part of the version: 10.11.0.12345 gives 12345.
        assertEquals("12345", info.getBuild());
        // install_type=t maps to the TRANSPORTER product type.
        assertEquals(RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.TRANSPORTER, info.getInstalledProductType());
        assertEquals(9446, info.getTransporterPort());
        // The uninstall value is split at commas into one script path per entry, in the order
        // given.
        assertArrayEquals(new String[] {"/opt/x/u1.sh", "/opt/x/u2.sh"}, info.getUninstallScripts());
    }

    @Test
    void detectReportsAFailingScriptAndRejectsAnUnknownProductType() throws Exception {
        DetectProductRequest request = new DetectProductRequest()
                .setEndpointInfo(endpoint(SUDO_USER))
                .setProgressListener(new StandInHosts.Progress())
                .setDetectScriptPath(host.script("fail.sh", "#!/bin/sh\necho version=1.0\nexit 3\n").toString());
        // A non-zero exit comes back as a response, not an exception: success is false, exit code
        // 3 is passed on, and no detection info is built even though the script printed a version
        // line.
        DetectProductResponse failed = service.detect(request);
        assertFalse(failed.isSuccess());
        assertEquals(3, failed.getExitCode());
        assertNull(failed.getDetectionInfo());

        // The same request is reused with only the script path changed. An install_type of x has
        // no mapping, so detect throws instead of returning a response.
        request.setDetectScriptPath(host.script("odd.sh", "#!/bin/sh\necho install_type=x\n").toString());
        assertThrows(PackageDeploymentServiceException.class, () -> service.detect(request));
    }

    @Test
    void simpleDetectFindsTheFoldersAndTheTransporterVersion() throws Exception {
        SimpleDetectProductRequest request = new SimpleDetectProductRequest()
                .setEndpoint(endpoint(SUDO_PASSWORD_USER))
                .setProgressListener(new StandInHosts.Progress())
                .setTargetFolder(host.opt.toString());
        // With no folders under opt, nothing counts as installed, and the transporter version is
        // an empty string rather than null.
        SimpleDetectProductResponse nothing = service.detect(request);
        assertFalse(nothing.isInstalled());
        assertFalse(nothing.isTransporterFolderExists());
        assertEquals("", nothing.getTransporterVersion());

        // A director folder, plus a transporter folder holding a version file, makes both count as
        // installed. The version is read from that file's content.
        Files.createDirectories(host.opt.resolve("director"));
        Files.createDirectories(host.transporter);
        Files.writeString(host.transporter.resolve("version"), "10.5.0.777");
        SimpleDetectProductResponse both = service.detect(request);
        assertTrue(both.isInstalled());
        assertTrue(both.isDirectorInstalled());
        assertTrue(both.isTransporterFolderExists());
        assertTrue(both.isTransporterInstalled());
        assertEquals("10.5.0.777", both.getTransporterVersion());
    }

    @Test
    void freshTransporterDeployRunsTheInstallerAndInjectsAKey() throws Exception {
        // With setForce on an empty host, the expected arguments are the port, eula acceptance, -s
        // and the install folder.
        DeployPackageResponse response = service.deploy(deployRequest(SUDO_USER, TARGET.TRANSPORTER, transporterPackage()).setForce(true));

        assertEquals(DeployPackageResponse.RESULT.DEPLOYED, response.getResult());
        assertEquals("-p 4000 --eula-accept -s -i " + host.opt, host.args());
        // The fake installer writes bhsvc.id only when given -t, and it gets no -t here, so this
        // file must have been written by the job after the install. Its key must match the one in
        // the response.
        assertIdAndKeyFile(host.transporter.resolve("bhsvc.id"), response.getKey());
        // Writing the key is followed by a restart, logged as stop then start.
        assertEquals(List.of("stop", "start"), host.serviceCalls());
        // The uploaded installer keeps its local name in /tmp and must be gone once deploy
        // returns.
        assertFalse(Files.exists(Paths.get("/tmp", host.installer.getFileName().toString())), "the upload is removed");
    }

    @Test
    void awsTransporterUpdateWithAnEmptyMountFolderRunsTheUpdate() throws Exception {
        // Leaves an installed service behind, as an earlier deploy would. The bh-mount folder
        // exists but is empty, which lets the update go ahead.
        host.installService();
        Files.createDirectories(host.transporter.resolve("bh-mount"));
        DeployPackageResponse response = service.deploy(deployRequest(SUDO_USER, TARGET.AWS_TRANSPORTER, transporterPackage()).setUpdate(true));

        assertEquals(DeployPackageResponse.RESULT.DEPLOYED, response.getResult());
        // An update passes -u, eula acceptance and --pnp-cleanup, with no port and no install
        // folder.
        assertEquals("-u --eula-accept --pnp-cleanup", host.args());
        assertNull(response.getKey(), "an update injects a key only when asked to");
    }

    @Test
    void physicalTransporterDeployUploadsCertificateAndId() throws Exception {
        // The upload folder is made writable by everyone so that the SSH user can place the id and
        // certificate files there. The job then passes those files to the installer with -t and
        // -c.
        Path upload = Files.setPosixFilePermissions(Files.createDirectory(host.dir.resolve("upload")), PosixFilePermissions.fromString("rwxrwxrwx"));
        DeployPackageResponse response = service.deploy(deployRequest(SUDO_PASSWORD_USER, TARGET.PHYSICAL_TRANSPORTER, transporterPackage())
                .setTempFolder(upload.toString()));

        assertEquals(DeployPackageResponse.RESULT.DEPLOYED, response.getResult());
        // A physical transporter gets "-s" with the port and --pam-conf, followed by the install
        // folder and the two uploaded files.
        assertEquals("-s 4000 --pam-conf -i " + host.opt + " -t " + upload + "/bhsvc.id -c " + upload + "/certificate.pem", host.args());
        assertIdAndKeyFile(host.transporter.resolve("bhsvc.id"), response.getKey());
        // The fake installer copies the -c file to certificate.pem, so this reads the PEM that the
        // job generated and uploaded.
        assertTrue(Files.readString(host.transporter.resolve("certificate.pem")).startsWith("-----BEGIN CERTIFICATE-----"));
        // 20 bytes is the length of a SHA-1 digest, matching the certificate fingerprint checked
        // in DeployUtilsTest.
        assertEquals(20, response.getFingerprint().length);
        assertTrue(host.serviceCalls().isEmpty(), "no restart for the physical transporter");
    }

    @Test
    void fullProductDeployPassesTheOptionsAndInjectsAKey() throws Exception {
        FullProductPackageOptions options = new FullProductPackageOptions()
                .setKind(FullProductPackageOptions.KIND.ST)
                .setCreateLocalRepository(true)
                .setRepositoryPath(host.dir + "/repo")
                .setAutosendBundles(true)
                .setTransporterDataTransferPortRangeStart(2500)
                .setTransporterDataTransferPortRangeEnd(2600)
                .setDirectorUiPort(8080)
                .setTransporterPort(9000);
        options.setPackageFile(host.installer.toFile());
        DeployPackageResponse response = service.deploy(deployRequest(SUDO_PASSWORD_USER, TARGET.FULL_PRODUCT, options).setForce(true));

        assertEquals(DeployPackageResponse.RESULT.DEPLOYED, response.getResult());
        // Each option appears in the recorded arguments: the repository path after -c, -a, the
        // port range start and end joined as 2500-2600 after -r, the UI port after -d, and the
        // transporter port after -p.
        assertEquals("-f --eula-accept -c " + host.dir + "/repo -a -r 2500-2600 -d 8080 -p 9000 -y -i " + host.opt, host.args());
        assertIdAndKeyFile(host.transporter.resolve("bhsvc.id"), response.getKey());
        assertEquals(List.of("stop", "start"), host.serviceCalls());
    }

    @Test
    void journalServiceDeployInstallsUnlessTheListedVersionIsThere() throws Exception {
        // With no journalservice version file on the host, the installer runs with -u, eula
        // acceptance and -s, and the response carries no key.
        DeployPackageResponse response = service.deploy(deployRequest(SUDO_USER, TARGET.JOURNAL_SERVICE, transporterPackage()));
        assertEquals(DeployPackageResponse.RESULT.DEPLOYED, response.getResult());
        assertEquals("-u --eula-accept -s", host.args());
        assertNull(response.getKey());

        Files.createDirectories(host.opt.resolve("journalservice"));
        // Writes the first version from the constant's list into the version file that the job
        // checks.
        Files.writeString(host.opt.resolve("journalservice/version"), RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.get(0));
        // Removing args.txt makes installerRan reflect only the second deploy.
        Files.delete(host.dir.resolve("args.txt"));
        response = service.deploy(deployRequest(SUDO_USER, TARGET.JOURNAL_SERVICE, transporterPackage()));
        // Once the listed version is present, the job returns ALREADY_EXIST without running the
        // installer.
        assertEquals(DeployPackageResponse.RESULT.ALREADY_EXIST, response.getResult());
        assertFalse(host.installerRan());
    }

    @Test
    void deployReportsRefusedAndFailedInstalls() throws Exception {
        // An update whose bh-mount folder is not empty stops before the installer.
        host.installService();
        // A data folder inside bh-mount makes the mount folder non-empty.
        Files.createDirectories(host.transporter.resolve("bh-mount/data"));
        // The refused update returns FAILURE with the mount-folder exit code and never starts the
        // installer.
        DeployPackageResponse refused = service.deploy(deployRequest(SUDO_USER, TARGET.TRANSPORTER, transporterPackage()).setUpdate(true));
        assertEquals(DeployPackageResponse.RESULT.FAILURE, refused.getResult());
        assertEquals(PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE, refused.getExitCode());
        assertFalse(host.installerRan());

        // An installer that refuses an update for lack of space: the stopped service is started again.
        Files.delete(host.transporter.resolve("bh-mount/data"));
        // Rewrites the installer so that it exits with the not-enough-space code.
        host.installer(PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE);
        DeployPackageResponse noSpace = service.deploy(deployRequest(SUDO_USER, TARGET.TRANSPORTER, transporterPackage()).setUpdate(true));
        assertEquals(DeployPackageResponse.RESULT.FAILURE, noSpace.getResult());
        assertEquals(PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE, noSpace.getExitCode());
        // The refused update logged no calls, so only this run's calls are here: a status query,
        // then a start, with no stop logged.
        assertEquals(List.of("status", "start"), host.serviceCalls());

        // A failing fresh install gets no key.
        host.installer(5);
        // A fresh install rather than an update, with the installer exiting 5. That code is passed
        // on in the response.
        DeployPackageResponse failed = service.deploy(deployRequest(SUDO_USER, TARGET.TRANSPORTER, transporterPackage()));
        assertEquals(DeployPackageResponse.RESULT.FAILURE, failed.getResult());
        assertEquals(5, failed.getExitCode());
        assertNull(failed.getKey());
    }

    @Test
    void uninstallRunsTheScriptsAndStopsAtAFailureUnlessErrorsAreIgnored() throws Exception {
        String first = host.script("u1.sh", "#!/bin/sh\ntouch " + host.dir + "/u1.done\n").toString();
        String failing = host.script("fail.sh", "#!/bin/sh\nexit 4\n").toString();
        String last = host.script("u2.sh", "#!/bin/sh\ntouch " + host.dir + "/u2.done\n").toString();
        UninstallPackageRequest request = new UninstallPackageRequest()
                .setEndpoint(endpoint(SUDO_PASSWORD_USER))
                .setProgressListener(new StandInHosts.Progress());

        // setUninstallScripts takes the scripts to run in order. A single passing script runs and
        // leaves its marker file.
        service.uninstall(request.setUninstallScripts(first));
        assertTrue(Files.exists(host.dir.resolve("u1.done")));

        // The first script exits with 4, so the job throws with that exit code in the root cause
        // message, and the script after it never runs.
        PackageDeploymentServiceException e = assertThrows(PackageDeploymentServiceException.class,
                () -> service.uninstall(request.setUninstallScripts(failing, last)));
        assertTrue(ExceptionUtils.getRootCause(e).getMessage().contains("exit code 4"));
        assertFalse(Files.exists(host.dir.resolve("u2.done")));

        // With errors ignored, the failure is passed over and the next script still runs.
        service.uninstall(request.setUninstallScripts(failing, last).setIgnoreErrors(true));
        assertTrue(Files.exists(host.dir.resolve("u2.done")));
    }

    @Test
    void detectOnlyReadsTheKeyWithoutWriting() throws Exception {
        Path idFile = host.transporter.resolve("bhsvc.id");
        // setDetectOnly makes the job report what is in the id file without creating or changing
        // it.
        DetectOrInjectKeyRequest request = new DetectOrInjectKeyRequest()
                .setEndpointInfo(endpoint(SUDO_USER))
                .setTargetFile(idFile.toString())
                .setDetectOnly(true);

        // With no id file present, the result is NOT_EXIST, no key is returned, and no file is
        // created.
        DetectOrInjectKeyResponse none = service.detectOrInjectKey(request);
        assertEquals(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, none.getResult());
        assertNull(none.getKey());
        assertFalse(Files.exists(idFile));

        Files.createDirectories(host.transporter);
        byte[] idAndKey = DeployUtils.generateIdAndKey();
        // Writes a full 101-byte id-and-key record, so the file already holds a key.
        Files.write(idFile, idAndKey);
        DetectOrInjectKeyResponse found = service.detectOrInjectKey(request);
        assertEquals(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST, found.getResult());
        // The key comes back as the hex string of the key part of the record.
        assertEquals(DeployUtils.encodeHex(DeployUtils.extractKey(idAndKey)), found.getKey());
        // Detect-only never restarts the service.
        assertTrue(host.serviceCalls().isEmpty());
    }

    @Test
    void injectKeepsTheIdWritesAKeyAndRestartsTheService() throws Exception {
        host.installService();
        Path idFile = host.transporter.resolve("bhsvc.id");
        byte[] id = DeployUtils.generateId();
        // The file holds only the 36-byte id. Injection must add the separator and a new key while
        // keeping this id unchanged.
        Files.write(idFile, id);

        DetectOrInjectKeyResponse response = service.detectOrInjectKey(new DetectOrInjectKeyRequest()
                .setEndpointInfo(endpoint(SUDO_PASSWORD_USER))
                .setTargetFile(idFile.toString()));

        assertEquals(DetectOrInjectKeyResponse.RESULT.INJECTED, response.getResult());
        // The response carries the key as hex, so it is decoded before being compared with the
        // file.
        assertIdAndKeyFile(idFile, DeployUtils.decodeHex(response.getKey()));
        assertArrayEquals(id, DeployUtils.extractId(Files.readAllBytes(idFile)));
        // Writing a key restarts the service.
        assertEquals(List.of("stop", "start"), host.serviceCalls());
        // No file starting with bhsvc may remain in /tmp, including any temporary copy used while
        // writing the id file.
        assertArrayEquals(new String[0], new File("/tmp").list((dir, name) -> name.startsWith("bhsvc")), "no copy of the key is left in /tmp");
    }

    @Test
    void detectOsVersionNamesThisHost() throws Exception {
        // /etc/os-release uses key=value lines, so Properties can load it. Values may be quoted,
        // so quotes are stripped before the comparison.
        Properties osRelease = new Properties();
        try (var in = Files.newBufferedReader(Paths.get("/etc/os-release"))) {
            osRelease.load(in);
        }
        DetectOsVersionResponse response = service.detectOsVersion(new DetectOsVersionRequest().setEndpointInfo(endpoint(SUDO_USER)));

        assertEquals(0, response.getExitCode());
        assertEquals(osRelease.getProperty("ID").replace("\"", ""), response.getOsName());
        assertEquals(osRelease.getProperty("VERSION_ID").replace("\"", ""), response.getOsVersion());
        assertEquals("Linux", response.getOsType());
    }

    @Test
    void clearCertificateRemovesThePresentFileAndFailsWithoutOne() throws Exception {
        host.installService();
        Path certificate = host.transporter.resolve("certificate.pem");
        Files.writeString(certificate, "-----BEGIN CERTIFICATE-----\n");
        ClearCertificateRequest request = new ClearCertificateRequest()
                .setEndpointInfo(endpoint(SUDO_USER))
                .setTargetFile(certificate.toString());

        // The first clear removes the file and returns CLEAR. The second finds no file and returns
        // FAILURE. Both calls restart the service, which gives the four logged calls.
        assertEquals(ClearCertificateResponse.RESULT.CLEAR, service.clearCertificate(request).getResult());
        assertFalse(Files.exists(certificate));
        assertEquals(ClearCertificateResponse.RESULT.FAILURE, service.clearCertificate(request).getResult());
        assertEquals(List.of("stop", "start", "stop", "start"), host.serviceCalls());

        // Without the service the restart fails, and so does the job.
        Files.delete(LinuxHostFixture.INIT_SCRIPT);
        PackageDeploymentServiceException e = assertThrows(PackageDeploymentServiceException.class, () -> service.clearCertificate(request));
        assertTrue(ExceptionUtils.getRootCause(e).getMessage().contains("could not be restarted"));
    }

    @Test
    void jobsFailOnWrongCredentialsANonSshEndpointOrAStoppedListener() {
        // One extra character in the password must surface as InvalidCredentialsException at the
        // root of the wrapped exception.
        DetectOsVersionRequest wrongPassword = new DetectOsVersionRequest().setEndpointInfo(
                endpoint(SUDO_USER).setCredentials(new UsernamePasswordCredentials(SUDO_USER, PASSWORD + "x")));
        PackageDeploymentServiceException e = assertThrows(PackageDeploymentServiceException.class,
                () -> service.detectOsVersion(wrongPassword));
        assertInstanceOf(InvalidCredentialsException.class, ExceptionUtils.getRootCause(e));

        ClearCertificateRequest cifs = new ClearCertificateRequest()
                .setEndpointInfo(endpoint(SUDO_USER).setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS))
                .setTargetFile("/nonexistent");
        e = assertThrows(PackageDeploymentServiceException.class, () -> service.clearCertificate(cifs));
        assertEquals("not implemented", ExceptionUtils.getRootCause(e).getMessage());

        // A progress listener already marked as stopped makes the job throw
        // ExecutionStoppedException, and the last progress value the listener records is 100.
        StandInHosts.Progress stopped = new StandInHosts.Progress();
        stopped.stopped = true;
        e = assertThrows(PackageDeploymentServiceException.class, () -> service.detect(new SimpleDetectProductRequest()
                .setEndpoint(endpoint(SUDO_USER)).setProgressListener(stopped)));
        assertInstanceOf(ExecutionStoppedException.class, ExceptionUtils.getRootCause(e));
        assertEquals(100, stopped.last);
    }
}
