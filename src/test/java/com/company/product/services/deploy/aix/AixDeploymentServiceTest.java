/*
 * Runs each AIX job of PackageDeploymentServiceImpl over SSH as aixuser and checks its effects
 * directly on the host's files. Scripts are written locally, then uploaded and run by the jobs;
 * the installer records its arguments into a file, and a small init script logs stop and start
 * calls to service.log. Helpers build the requests, prepare files (write, giveToAixUser,
 * installService) and dig out the root cause of a PackageDeploymentServiceException. cleanHost
 * deletes the home tree, the job's /tmp files and the init script after every test, so no state
 * carries over.
 */
package com.company.product.services.deploy.aix;

import static com.company.product.StandInHosts.AIX_USER;
import static com.company.product.StandInHosts.LOG;
import static com.company.product.StandInHosts.LOG_DUMP;
import static com.company.product.StandInHosts.sshEndpoint;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.StandInHosts.Progress;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentService;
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
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The seven AIX jobs over SSH against the stand-in AIX host (user aixuser, stubs/aix first in PATH).
 * Everything the tests put on the host lives under /opt/aix-test, plus /etc/init.d/nkv-bhsvc and
 * the job's own files in /tmp, and is removed after each test. The tests run as root on the host's own
 * machine, so they set up and read the host's files directly.
 */
class AixDeploymentServiceTest {
    private static final File HOME = new File("/opt/aix-test");
    private static final File TRANSPORTER = new File(HOME, "transporter");
    private static final File ID_FILE = new File(TRANSPORTER, "bhsvc.id");
    private static final File INIT_SCRIPT = new File("/etc/init.d/nkv-bhsvc");
    /**
     * Kept under HOME so that cleanHost removes it along with the rest.
     */
    private static final File SERVICE_LOG = new File(HOME, "service.log");

    private final PackageDeploymentService service = new PackageDeploymentServiceImpl(LOG, LOG_DUMP);
    private final EndpointInfo aix = sshEndpoint(PackageDeploymentService.OS.AIX, AIX_USER);

    @TempDir
    File local;

    @AfterEach
    void cleanHost() throws IOException {
        // FileUtils.deleteDirectory returns quietly when the folder is missing, so tests that
        // create nothing there still clean up.
        FileUtils.deleteDirectory(HOME);
        // The fixed /tmp names the detect, deploy and key jobs upload to; deleteIfExists because
        // no test creates all of them.
        for (String name : new String[] {"/tmp/aix-detect.sh", "/tmp/aix-installer.sh", "/tmp/bhsvc.id", INIT_SCRIPT.getPath()}) {
            Files.deleteIfExists(Path.of(name));
        }
    }

    @Test
    void detectRunsTheScriptAndParsesItsOutput() throws Exception {
        // Each echo prints one key=value line; the system line runs uname and oslevel on the host,
        // so the fingerprint shows what the host reports.
        DetectProductResponse response = detect("echo \"system=$(uname -s) $(oslevel)\"\necho supported_target=1\n"
                + "echo upload_path=\necho install_path=/opt/aix-test\necho version=10.2.3\n"
                + "echo uninstall=/opt/aix-test/transporter/uninstall.sh,/opt/aix-test/cleanup.sh\n"
                + "echo install_type=t\necho port_transporter=5000\n");

        assertTrue(response.isSuccess());
        assertEquals(0, response.getExitCode());
        DetectionInfo info = response.getDetectionInfo();
        assertEquals("AIX 7.2.0.0", info.getSystemFingerprint());
        assertNull(info.getRemoteHostType());
        assertTrue(info.isTargetSupported());
        // An empty upload_path value comes back as /tmp.
        assertEquals("/tmp", info.getUploadPath());
        assertEquals("/opt/aix-test", info.getInstallPath());
        assertEquals("10.2.3.0", info.getVersion());
        assertEquals("0", info.getBuild());
        // The uninstall value is split on commas, keeping their order.
        assertArrayEquals(new String[] {"/opt/aix-test/transporter/uninstall.sh", "/opt/aix-test/cleanup.sh"}, info.getUninstallScripts());
        // install_type=t maps to TRANSPORTER and port_transporter is parsed to the int 5000.
        assertEquals(RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.TRANSPORTER, info.getInstalledProductType());
        assertEquals(5000, info.getTransporterPort());
    }

    @Test
    void detectFailsOnErrorsEmptyOutputUnknownTypesAndOtherEndpoints() throws Exception {
        // A non-zero exit fails detect even though a version line was printed; exit code 3 is
        // passed through and no info is returned.
        DetectProductResponse failed = detect("echo version=1.0\nexit 3\n");
        assertFalse(failed.isSuccess());
        assertEquals(3, failed.getExitCode());
        assertNull(failed.getDetectionInfo());

        // Exit 0 with no output also counts as failure.
        assertFalse(detect("true\n").isSuccess());

        // An unknown install_type surfaces as FeatureNotSupportedException, wrapped in
        // PackageDeploymentServiceException.
        assertInstanceOf(FeatureNotSupportedException.class, rootCause(() -> detect("echo install_type=x\n")));

        // Changes the shared field, which is fine since JUnit 5 builds a new test instance for
        // each method by default.
        aix.setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS);
        assertEquals("not implemented", rootCause(() -> detect("true\n")).getMessage());
    }

    @Test
    void simpleDetectReportsFoldersAndVersion() throws Exception {
        // Nothing exists under HOME yet.
        assertFalse(simpleDetect().isInstalled());

        // writeStringToFile creates the missing parent folders, so this lays down the transporter
        // folder and its version file at once.
        write(new File(TRANSPORTER, "version"), "10.2.3\n");
        SimpleDetectProductResponse installed = simpleDetect();
        assertTrue(installed.isInstalled());
        assertTrue(installed.isTransporterInstalled());
        assertTrue(installed.isTransporterFolderExists());
        assertFalse(installed.isDirectorInstalled());
        // Compared after strip so that the file's trailing newline does not matter.
        assertEquals("10.2.3", installed.getTransporterVersion().strip());

        // The folder without a version file: it exists, but the transporter is not installed and
        // the version is empty.
        Files.delete(new File(TRANSPORTER, "version").toPath());
        SimpleDetectProductResponse folderOnly = simpleDetect();
        assertTrue(folderOnly.isTransporterFolderExists());
        assertFalse(folderOnly.isTransporterInstalled());
        assertEquals("", folderOnly.getTransporterVersion());
    }

    @Test
    void deployRunsTheInstallerWithCertificateAndId() throws Exception {
        Progress progress = new Progress();
        // The upload folder belongs to aixuser so the job can write its files there and delete
        // them afterwards; setTempFolder sends the uploads there instead of /tmp.
        File upload = new File(HOME, "upload");
        FileUtils.forceMkdir(upload);
        giveToAixUser(upload);
        DeployPackageResponse response = service.deploy(deployRequest("", progress).setTempFolder(upload.getPath()));

        assertEquals(DeployPackageResponse.RESULT.DEPLOYED, response.getResult());
        assertEquals(0, response.getExitCode());
        assertEquals(100, progress.last);
        // The fresh install passes port, --pam-conf, install folder, then the id file and
        // certificate as uploaded into the temp folder.
        assertEquals("-s 5000 --pam-conf -i /opt/aix-test -t /opt/aix-test/upload/bhsvc.id -c /opt/aix-test/upload/certificate.pem",
                read(new File(TRANSPORTER, "args")).trim());
        // The installer copied the id file it was given; the stored key must match the one the
        // response returns.
        byte[] idAndKey = Files.readAllBytes(ID_FILE.toPath());
        assertTrue(DeployUtils.containsIdAndKey(idAndKey));
        assertArrayEquals(DeployUtils.extractKey(idAndKey), response.getKey());
        // The fingerprint is the SHA-1 of the DER encoding of the certificate the installer
        // received.
        byte[] certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(new File(TRANSPORTER, "certificate.pem").toPath())).getEncoded();
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(certificate), response.getFingerprint());
        // Every uploaded file is gone after the install.
        for (String uploaded : new String[] {"aix-installer.sh", "bhsvc.id", "certificate.pem"}) {
            assertFalse(new File(upload, uploaded).exists(), uploaded);
        }
    }

    @Test
    void deployReportsAFailedInstallerAndRefusesOtherTargets() throws Exception {
        // An update passes only -u and the install folder: no port, id or certificate. The
        // installer's exit 5 gives FAILURE, exit code 5, and no key or fingerprint.
        DeployPackageRequest update = deployRequest("exit 5\n", new Progress()).setUpdate(true);
        DeployPackageResponse failed = service.deploy(update);
        assertEquals(DeployPackageResponse.RESULT.FAILURE, failed.getResult());
        assertEquals(5, failed.getExitCode());
        assertNull(failed.getKey());
        assertNull(failed.getFingerprint());
        assertEquals("-u -i /opt/aix-test", read(new File(TRANSPORTER, "args")).trim());

        // The TRANSPORTER target is refused with a message naming the target.
        DeployPackageRequest other = deployRequest("", new Progress()).setTarget(PackageDeploymentService.TARGET.TRANSPORTER);
        assertEquals("target type is not supported: TRANSPORTER", rootCause(() -> service.deploy(other)).getMessage());
    }

    @Test
    void uninstallRunsTheScriptsInOrderAndStopsAtTheFirstFailure() throws Exception {
        // The script deletes its own folder, so the folder, its parent and the script go to
        // aixuser, and it is made executable because the command is its bare path.
        write(new File(TRANSPORTER, "uninstall.sh"), "#!/bin/sh\nrm -rf /opt/aix-test/transporter\n");
        new File(TRANSPORTER, "uninstall.sh").setExecutable(true);
        giveToAixUser(HOME, TRANSPORTER, new File(TRANSPORTER, "uninstall.sh"));
        service.uninstall(uninstallRequest("/opt/aix-test/transporter/uninstall.sh"));
        assertFalse(TRANSPORTER.exists());

        // The first command exits 4, so the second never runs and no file appears; the same
        // request with ignoreErrors set skips the failure and runs the second.
        UninstallPackageRequest failing = uninstallRequest("sh -c 'exit 4'", "touch /opt/aix-test/after");
        assertEquals("An uninstall command failed with exit code 4", rootCause(() -> service.uninstall(failing)).getMessage());
        assertFalse(new File(HOME, "after").exists());
        service.uninstall(failing.setIgnoreErrors(true));
        assertTrue(new File(HOME, "after").exists());
    }

    @Test
    void detectOnlyReportsAStoredKeyAndWritesNothing() throws Exception {
        // Detect-only without a stored file reports NOT_EXIST and creates nothing.
        DetectOrInjectKeyResponse none = service.detectOrInjectKey(keyRequest().setDetectOnly(true));
        assertEquals(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, none.getResult());
        assertNull(none.getKey());
        assertFalse(ID_FILE.exists());

        byte[] idAndKey = DeployUtils.generateIdAndKey();
        // Written through ISO-8859-1, so each byte becomes one char and back unchanged; the stored
        // key comes back in hex, and nothing is uploaded to /tmp.
        write(ID_FILE, new String(idAndKey, StandardCharsets.ISO_8859_1));
        DetectOrInjectKeyResponse found = service.detectOrInjectKey(keyRequest().setDetectOnly(true));
        assertEquals(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST, found.getResult());
        assertEquals(DeployUtils.encodeHex(DeployUtils.extractKey(idAndKey)), found.getKey());
        assertFalse(new File("/tmp/bhsvc.id").exists());
    }

    @Test
    void injectKeepsTheStoredIdWritesANewKeyAndRestartsTheService() throws Exception {
        installService();
        // An id without a key: injection must keep this id and add a newly generated key after it.
        byte[] id = DeployUtils.generateId();
        write(ID_FILE, new String(id, StandardCharsets.ISO_8859_1));

        DetectOrInjectKeyResponse response = service.detectOrInjectKey(keyRequest());

        assertEquals(DetectOrInjectKeyResponse.RESULT.INJECTED, response.getResult());
        byte[] idAndKey = Files.readAllBytes(ID_FILE.toPath());
        assertTrue(DeployUtils.containsIdAndKey(idAndKey));
        assertArrayEquals(id, DeployUtils.extractId(idAndKey));
        assertEquals(response.getKey(), DeployUtils.encodeHex(DeployUtils.extractKey(idAndKey)));
        assertRestarted();
        // The filter lists /tmp entries whose names start with bhsvc; an empty array means neither
        // the id file nor its upload folder remains.
        assertArrayEquals(new String[0], new File("/tmp").list((dir, name) -> name.startsWith("bhsvc")), "no copy of the key is left in /tmp");
    }

    @Test
    void detectOsVersionReadsUnameAndOslevel() throws Exception {
        DetectOsVersionResponse response = service.detectOsVersion(new DetectOsVersionRequest().setEndpointInfo(aix));
        assertEquals(0, response.getExitCode());
        // The name joins the type and the version with a space.
        assertEquals("AIX 7.2.0.0", response.getOsName());
        assertEquals("7.2.0.0", response.getOsVersion());
        assertEquals("AIX", response.getOsType());
    }

    @Test
    void clearCertificateDeletesItAndRestartsTheService() throws Exception {
        installService();
        File certificate = new File(TRANSPORTER, "certificate.pem");
        // Any content will do; the job only deletes the file and restarts the service.
        write(certificate, "-----BEGIN CERTIFICATE-----\n");

        ClearCertificateResponse response = service.clearCertificate(clearRequest(certificate));

        assertEquals(ClearCertificateResponse.RESULT.CLEAR, response.getResult());
        assertFalse(certificate.exists());
        assertRestarted();
    }

    @Test
    void clearCertificateFailsWhenTheServiceDoesNotStart() throws Exception {
        // Without the init script the restart exits 1 and the job fails with that message.
        Files.deleteIfExists(INIT_SCRIPT.toPath());
        assertEquals("The transporter service could not be restarted (exit code 1)",
                rootCause(() -> service.clearCertificate(clearRequest(new File(TRANSPORTER, "certificate.pem")))).getMessage());
    }

    /**
     * Each call writes a fresh local script behind a shell line; it is uploaded under its own
     * name, which cleanHost deletes from /tmp.
     */
    private DetectProductResponse detect(String script) throws Exception {
        File file = new File(local, "aix-detect.sh");
        write(file, "#!/bin/sh\n" + script);
        return service.detect(new DetectProductRequest().setEndpointInfo(aix).setProgressListener(new Progress())
                .setDetectScriptPath(file.getPath()));
    }

    private SimpleDetectProductResponse simpleDetect() throws Exception {
        return service.detect(new SimpleDetectProductRequest().setEndpoint(aix).setProgressListener(new Progress())
                .setTargetFolder(HOME.getPath()));
    }

    /** A small installer that records its arguments and keeps the id and certificate it is given. */
    private DeployPackageRequest deployRequest(String installerTail, Progress progress) throws IOException {
        File installer = new File(local, "aix-installer.sh");
        // The script records all its arguments before the loop, then copies the files that follow
        // -t and -c; installerTail runs last, so its exit code becomes the installer's.
        write(installer, "#!/bin/sh\nmkdir -p /opt/aix-test/transporter\necho \"$*\" > /opt/aix-test/transporter/args\n"
                + "while [ $# -gt 0 ]; do case $1 in\n"
                + "  -t) cp \"$2\" /opt/aix-test/transporter/bhsvc.id ;;\n"
                + "  -c) cp \"$2\" /opt/aix-test/transporter/certificate.pem ;;\n"
                + "esac; shift; done\n" + installerTail);
        // Port 5000 shows up in the recorded arguments as -s 5000.
        return new DeployPackageRequest().setEndpointInfo(aix).setProgressListener(progress)
                .setTarget(PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER).setTargetFolder(HOME.getPath())
                .setOptions(new TransporterPackageOptions().setPort(5000).setProductName("Product").setPackageFile(installer));
    }

    private UninstallPackageRequest uninstallRequest(String... scripts) {
        return new UninstallPackageRequest().setEndpoint(aix).setProgressListener(new Progress()).setUninstallScripts(scripts);
    }

    private DetectOrInjectKeyRequest keyRequest() {
        return new DetectOrInjectKeyRequest().setEndpointInfo(aix).setTargetFile(ID_FILE.getPath());
    }

    private ClearCertificateRequest clearRequest(File certificate) {
        return new ClearCertificateRequest().setEndpointInfo(aix).setTargetFile(certificate.getPath());
    }

    /** The nkv-bhsvc subsystem as startsrc/stopsrc reach it: it logs each call with its LIBPATH. */
    private void installService() throws IOException {
        // Appends its first argument and the LIBPATH it was run with to service.log, one line per
        // call.
        write(INIT_SCRIPT, "#!/bin/sh\necho \"$1 LIBPATH=$LIBPATH\" >> " + SERVICE_LOG + "\n");
        // Must be executable so the restart can run it.
        INIT_SCRIPT.setExecutable(true);
    }

    /** stopsrc came first and startsrc, with the transporter's LIBPATH, last. */
    private void assertRestarted() throws IOException {
        String log = read(SERVICE_LOG);
        // The log must begin with a stop run with an empty LIBPATH and end with a start run with
        // LIBPATH set to the transporter's library folder.
        assertTrue(log.startsWith("stop LIBPATH=\n") && log.endsWith("start LIBPATH=/opt/examplevendor/transporter/\n"), log);
    }

    private Throwable rootCause(Executable job) {
        // Requires the job to throw PackageDeploymentServiceException and returns its innermost
        // cause, whose message the tests compare.
        return ExceptionUtils.getRootCause(assertThrows(PackageDeploymentServiceException.class, job));
    }

    private static void giveToAixUser(File... files) throws IOException {
        for (File file : files) {
            // Changing an owner needs root, which the tests have on this machine.
            Files.setOwner(file.toPath(), FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(AIX_USER));
        }
    }

    private static void write(File file, String text) throws IOException {
        // ISO-8859-1 maps bytes 0 to 255 one-to-one onto chars, so binary id files survive the
        // write.
        FileUtils.writeStringToFile(file, text, StandardCharsets.ISO_8859_1);
    }

    private static String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.ISO_8859_1);
    }
}
