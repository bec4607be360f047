/*
 * Drives the Windows jobs of the package deployment service against a Samba share that plays the
 * part of C$. It checks what each job writes, keeps or removes on the share up to the point where
 * it fails. Files are created and removed over SMB through SmbDeploymentService with smb(...)
 * paths, and read back from disk through SambaHost.local for the same share-relative path. Setup
 * provides Program Files once, each test's product and nkv_temp folders are removed after it, and
 * Program Files is removed at the end only if this class created it. A progress listener and a
 * reflective proxy let tests observe a job while it runs.
 */
package com.company.product.services.deploy.windows;

import static com.company.product.services.deploy.smb.services.SambaHost.local;
import static com.company.product.services.deploy.smb.services.SambaHost.smb;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.StandInHosts;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectProductRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.RequesterInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.ManageServiceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.services.SambaHost;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.smb.services.WindowsServiceControl;
import com.company.product.services.deploy.smb.services.WindowsServiceControlImpl;
import com.company.product.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Windows jobs of PackageDeploymentService against Samba. Samba cannot create a service, so
 * every job that runs a script through the install runner ends where the runner service would be
 * created, and it has no bhsvc to restart.
 */
class WindowsJobsOnSambaTest {

    /**
     * The space in the name checks quoting in generated scripts and paths.
     */
    private static final String PRODUCT = "Test Product";
    /**
     * Share-relative and slash-terminated; smb() and local() both take this form.
     */
    private static final String PRODUCT_FOLDER = "Program Files/" + PRODUCT + "/";
    private static final String TRANSPORTER_FOLDER = PRODUCT_FOLDER + "transporter/";
    /**
     * Text found in the root cause when the install runner service cannot be created; tests match
     * on it to prove a job got that far.
     */
    private static final String RUNNER_REFUSED = "CANNOT_RUN_INSTALL_RUNNER";
    /**
     * Matches an opening brace followed by a digit, such as the start of {0}, so assertFilled
     * rejects any template placeholder left unfilled.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\d");

    /**
     * Static so the BeforeAll and AfterAll methods can use the same client.
     */
    private static final SmbDeploymentService SMB = new SmbDeploymentServiceImpl();
    /**
     * Remembers whether this class added Program Files, so teardown removes only what it created.
     */
    private static boolean createdProgramFiles;

    /**
     * Per-method instances give each test its own service.
     */
    private final PackageDeploymentService service = new PackageDeploymentServiceImpl(StandInHosts.LOG, StandInHosts.LOG_DUMP);
    /**
     * Every job targets the same Windows CIFS endpoint, logging in with the SMB user's
     * credentials.
     */
    private final EndpointInfo endpoint = new EndpointInfo()
            .setOs(PackageDeploymentService.OS.WINDOWS)
            .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
            .setHostname(StandInHosts.HOST)
            .setCredentials(new UsernamePasswordCredentials(StandInHosts.SMB_USER, StandInHosts.PASSWORD));

    /**
     * JUnit supplies a fresh directory per test, so each package zip written by options() is
     * private to its test.
     */
    @TempDir
    File tempDir;

    /** C$ of a Windows host has Program Files; the share gets it for this class when it lacks it. */
    @BeforeAll
    static void programFiles() throws Exception {
        // Checked before createFolder, which would make the folder exist either way.
        createdProgramFiles = !local("Program Files").exists();
        SMB.createFolder(new CreateFolderRequest(SambaHost.hostInfo(), smb("Program Files/")));
    }

    @AfterEach
    void removeProduct() throws Exception {
        // Both folders go after each test so the next one starts from a share without product
        // files or temporary uploads.
        SMB.deleteFolder(new DeleteFolderRequest(SambaHost.hostInfo(), smb(PRODUCT_FOLDER)));
        SMB.deleteFolder(new DeleteFolderRequest(SambaHost.hostInfo(), smb("nkv_temp/")));
    }

    @AfterAll
    static void removeProgramFiles() throws Exception {
        if (createdProgramFiles) {
            SMB.deleteFolder(new DeleteFolderRequest(SambaHost.hostInfo(), smb("Program Files/")));
        }
    }

    @Test
    void detectOrInjectKey_detectOnlyReadsBhsvcId_injectEndsWhereSambaHasNoBhsvcToRestart() throws Exception {
        // With detectOnly the job only reads bhsvc.id and writes nothing.
        DetectOrInjectKeyRequest detect = new DetectOrInjectKeyRequest().setEndpointInfo(endpoint)
                .setTargetFile(smb(TRANSPORTER_FOLDER + "bhsvc.id")).setDetectOnly(true);
        DetectOrInjectKeyResponse none = service.detectOrInjectKey(detect);
        // With no file there is no key to report.
        assertEquals(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, none.getResult());
        assertNull(none.getKey());

        // A generated id and key placed where an earlier install would leave them.
        byte[] idAndKey = DeployUtils.generateIdAndKey();
        putTransporterFile("bhsvc.id", idAndKey);
        DetectOrInjectKeyResponse found = service.detectOrInjectKey(detect);
        assertEquals(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST, found.getResult());
        // The reported key is the hex form of the key part alone, without the id.
        assertEquals(DeployUtils.encodeHex(DeployUtils.extractKey(idAndKey)), found.getKey());

        // Inject keeps the id and writes a new key, then fails restarting bhsvc, which Samba lacks.
        PackageDeploymentServiceException e = assertThrows(PackageDeploymentServiceException.class,
                () -> service.detectOrInjectKey(detect.setDetectOnly(false).setInjectOnly(true)));
        // The root cause skips the service's wrapping exceptions; the full stack trace becomes the
        // failure message.
        assertTrue(ExceptionUtils.getMessage(ExceptionUtils.getRootCause(e)).contains("bhsvc"), ExceptionUtils.getStackTrace(e));
        // Reading the file from disk proves the write happened before the restart failed: same id
        // bytes, different key bytes.
        byte[] written = Files.readAllBytes(local(TRANSPORTER_FOLDER + "bhsvc.id").toPath());
        assertTrue(DeployUtils.containsIdAndKey(written));
        assertArrayEquals(DeployUtils.extractId(idAndKey), DeployUtils.extractId(written));
        assertFalse(Arrays.equals(DeployUtils.extractKey(idAndKey), DeployUtils.extractKey(written)));
    }

    @Test
    void deployTransporter_uploadsPayloadAndRunner_endsWhereSambaRefusesToCreateTheRunnerService() throws Exception {
        // Filled while the job runs, because the failed install removes the folder before the call
        // returns.
        Map<String, String> uploaded = new HashMap<>();
        // A one-element array lets the anonymous listener update the flag.
        boolean[] runnerSeen = {false};
        StandInHosts.Progress progress = new StandInHosts.Progress() {
            @Override
            public void report(int percent) {
                super.report(percent);
                if (percent == 20) { // the payload is up, the install runner comes next
                    // readFolder wraps checked exceptions, which lets it run inside this override.
                    uploaded.putAll(readFolder(TRANSPORTER_FOLDER));
                }
            }

            @Override
            public boolean isStopped() {
                // The job calls isStopped as it works. Each call records whether the runner
                // executable has appeared, since it is gone once the job fails.
                runnerSeen[0] |= local(PRODUCT_FOLDER + "nkv-install-runner.exe").exists();
                return super.isStopped();
            }
        };

        Throwable failure = assertThrows(PackageDeploymentServiceException.class, () -> service.deploy(
                new DeployPackageRequest().setEndpointInfo(endpoint).setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                        .setOptions(options()).setProgressListener(progress)));

        // The package entries plus the generated scripts, registry file and icon; lib is listed as
        // a folder with empty text.
        assertEquals(Set.of("bh.exe", "bhsvc.exe", "lib", "lib/x.dll", "install.bat", "install.ps1", "install.reg",
                "uninstall.bat", "uninstall.ps1", "icon.ico"), uploaded.keySet());
        String installScript = uploaded.get("install.ps1");
        // None of the generated texts may still hold a {n} placeholder.
        assertFilled(installScript, uploaded.get("install.reg"), uploaded.get("install.bat"), uploaded.get("uninstall.ps1"));
        // The folder comes from the product name; the ports from port 9446 and the range 50000 to
        // 50100 in options().
        assertTrue(installScript.contains("$TransporterFolder = 'C:\\Program Files\\Test Product\\transporter'"), installScript);
        assertTrue(installScript.contains("$FirewallPorts = @(\"9446\",\"50000-50100\")"), installScript);
        // A fresh install creates the service and starts it; generated scripts use CRLF line ends.
        assertTrue(installScript.contains("$ServiceMode = \"create\"\r\n$SkipStartTransporterService = $false"), installScript);
        // The product UUID Product-Uuid ends up in a Java Preferences registry key, where a slash
        // precedes each capital letter.
        assertTrue(uploaded.get("install.reg").contains("[HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\Prefs\\/Installer/Hive\\/Product-/Uuid]"));
        assertTrue(runnerSeen[0]);

        // The job got as far as creating the runner service before it failed.
        assertTrue(ExceptionUtils.getMessage(ExceptionUtils.getRootCause(failure)).contains(RUNNER_REFUSED), ExceptionUtils.getStackTrace(failure));
        // The failed install removes the runner, the transporter folder and the product folder it left empty.
        assertFalse(local(PRODUCT_FOLDER).exists());
    }

    @Test
    void deployUpdate_stagesPayloadRecordAndScripts_endsWhereSambaRefusesToCreateTheRunnerService() throws Exception {
        // Runs one update to the runner failure; its staging folder is named after the returned
        // transaction id.
        String firstTx = failedUpdate();
        String staging = PRODUCT_FOLDER + "transporter.new-" + firstTx + "/";
        Map<String, String> productFolder = readFolder(PRODUCT_FOLDER);
        // The manifest and update scripts sit in the product folder under the transaction id; the
        // install scripts sit in the staging folder.
        String manifestText = productFolder.get(firstTx + ".manifest");
        String updateScript = productFolder.get("update-" + firstTx + ".ps1");
        assertFilled(manifestText, updateScript, productFolder.get("update-" + firstTx + ".bat"),
                readFolder(staging).get("install.ps1"), readFolder(staging).get("install.reg"));

        // Every staged file is listed with its size and digest, and the script holds the manifest's digest.
        String[] lines = manifestText.split("\n");
        // The manifest holds a header line, then one tab-separated line per staged file (size,
        // SHA-256 hex, path with backslashes), then a COUNT line. For example, staged bh.exe,
        // whose package content is MZ bh.exe, would show size 9.
        assertEquals("NKV-STAGED-1", lines[0]);
        assertEquals("COUNT 9", lines[lines.length - 1]);
        for (int i = 1; i < lines.length - 1; i++) {
            String[] fields = lines[i].split("\t");
            // Backslashes become slashes so the path can be looked up on local disk.
            byte[] content = Files.readAllBytes(local(staging + fields[2].replace('\\', '/')).toPath());
            assertEquals(Long.parseLong(fields[0]), content.length, fields[2]);
            assertEquals(fields[1], sha256(content), fields[2]);
        }
        // The update script pins the manifest by its digest, so any later change to the manifest
        // text would break this match.
        assertTrue(updateScript.contains("$ManifestSha256 = '" + sha256(manifestText.getBytes()) + "'"), updateScript);
        assertTrue(updateScript.contains("$StagingFolder = 'C:\\Program Files\\Test Product\\transporter.new-" + firstTx + "'"));
        // An update reconfigures the existing service and leaves it stopped, unlike the fresh
        // install's create.
        assertTrue(updateScript.contains("$ServiceMode = \"reconfigure\"\r\n$SkipStartTransporterService = $true"));

        // The next update reads the record, finds the previous update never started and discards what it left.
        String secondTx = failedUpdate();
        // Each update gets its own transaction id.
        assertFalse(firstTx.equals(secondTx));
        // The first update's staging folder and manifest are gone, the second's staging folder
        // exists, and no runner executable is left.
        assertFalse(local(staging).exists());
        assertFalse(local(PRODUCT_FOLDER + firstTx + ".manifest").exists());
        assertTrue(local(PRODUCT_FOLDER + "transporter.new-" + secondTx).isDirectory());
        assertFalse(local(PRODUCT_FOLDER + "nkv-install-runner.exe").exists());
    }

    @Test
    void deployUpdate_readOnlyChecksRefuseAnIncompletePackageAndALockedHandlerImage() throws Exception {
        // The zip is overwritten with a package that holds only bh.exe. The update refuses it as
        // unsupported, and the product folder is never created.
        WindowsTransporterPackageOptions incomplete = options();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(incomplete.getPackageFile()))) {
            zip.putNextEntry(new ZipEntry("bh.exe"));
        }
        Throwable refused = assertThrows(PackageDeploymentServiceException.class, () -> service.deploy(updateRequest(incomplete)));
        assertInstanceOf(FeatureNotSupportedException.class, ExceptionUtils.getRootCause(refused));
        assertFalse(local(PRODUCT_FOLDER).exists());

        // A planted bh.exe, held open over SMB, must be reported as in use by the full smb path.
        putTransporterFile("bh.exe", "MZ".getBytes());
        try (AutoCloseable held = SambaHost.holdOpen(TRANSPORTER_FOLDER + "bh.exe")) {
            Throwable inUse = assertThrows(PackageDeploymentServiceException.class, () -> service.deploy(updateRequest(options())));
            assertTrue(ExceptionUtils.getMessage(ExceptionUtils.getRootCause(inUse)).contains("are in use: " + smb(TRANSPORTER_FOLDER + "bh.exe")),
                    ExceptionUtils.getStackTrace(inUse));
        }
        // Neither refusal changed the share: only the planted bh.exe and its folder remain.
        assertEquals(Set.of("transporter", "transporter/bh.exe"), readFolder(PRODUCT_FOLDER).keySet());
    }

    private DeployPackageRequest updateRequest(WindowsTransporterPackageOptions options) {
        // The only difference from the fresh install request is setUpdate(true).
        return new DeployPackageRequest().setEndpointInfo(endpoint).setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                .setUpdate(true).setOptions(options).setProgressListener(new StandInHosts.Progress());
    }

    /** Runs an update through to the runner failure and returns the transaction id of its record. */
    private String failedUpdate() throws Exception {
        WindowsTransporterPackageOptions options = options();
        PackageDeploymentServiceException e = assertThrows(PackageDeploymentServiceException.class, () -> service.deploy(updateRequest(options)));
        assertTrue(ExceptionUtils.getMessage(ExceptionUtils.getRootCause(e)).contains(RUNNER_REFUSED), ExceptionUtils.getStackTrace(e));
        // The record file must hold exactly one CRLF-terminated line: START, the id, a pipe and
        // four uppercase hex digits. For START abc|1F2E the method returns abc.
        String record = Files.readString(local(PRODUCT_FOLDER + "transporter-update.record").toPath());
        Matcher start = Pattern.compile("^START (\\S+)\\|[0-9A-F]{4}\r\n$").matcher(record);
        assertTrue(start.matches(), record);
        return start.group(1);
    }

    @Test
    void uninstall_regeneratesItsScripts_endsWhereSambaRefusesToCreateTheRunnerService() throws Exception {
        UninstallPackageRequest request = new UninstallPackageRequest().setEndpoint(endpoint)
                .setOptions(options()).setProgressListener(new StandInHosts.Progress());
        // With nothing installed, uninstall returns without creating the product folder.
        service.uninstall(request);
        assertFalse(local(PRODUCT_FOLDER).exists());

        // A bh.exe in the transporter folder makes the product look installed.
        putTransporterFile("bh.exe", "MZ".getBytes());
        // A plain uninstall takes a runner that cannot start as done: the call returns, nothing ran.
        service.uninstall(request);
        Map<String, String> transporter = readFolder(TRANSPORTER_FOLDER);
        // The uninstall scripts are written next to bh.exe, and the runner executable is removed
        // again.
        assertEquals(Set.of("bh.exe", "uninstall.bat", "uninstall.ps1"), transporter.keySet());
        assertFilled(transporter.get("uninstall.bat"), transporter.get("uninstall.ps1"));
        assertFalse(local(PRODUCT_FOLDER + "nkv-install-runner.exe").exists());
    }

    @Test
    void detectOsVersion_uploadsScriptAndRunner_endsWhereSambaRefusesToCreateTheRunnerService() {
        PackageDeploymentServiceException e = assertThrows(PackageDeploymentServiceException.class, () -> service.detectOsVersion(
                new DetectOsVersionRequest().setEndpointInfo(endpoint).setRequesterInfo(new RequesterInfo().setCompany("Acme"))));
        // Detection fails at runner creation and still removes the nkv_temp folder it uploaded
        // into.
        assertTrue(ExceptionUtils.getMessage(ExceptionUtils.getRootCause(e)).contains(RUNNER_REFUSED), ExceptionUtils.getStackTrace(e));
        assertFalse(local("nkv_temp").exists());
    }

    @Test
    void detectOsVersion_removesTheRunnerServiceItTriedToCreate() {
        List<String> calls = new ArrayList<>();
        WindowsServiceControl samba = new WindowsServiceControlImpl(StandInHosts.LOG, StandInHosts.LOG_DUMP);
        // A JDK dynamic proxy records each call with the service name from its first argument,
        // which must be a ManageServiceRequest. It then forwards the call to the real control.
        WindowsServiceControl recording = (WindowsServiceControl) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WindowsServiceControl.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + ((ManageServiceRequest) args[0]).getName());
                    try {
                        return method.invoke(samba, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping InvocationTargetException lets the caller see the control's
                        // own exception.
                        throw e.getCause();
                    }
                });
        // The Windows service is built directly so the recording control can be injected; its
        // failures come as WindowsDeploymentServiceException, not the package service's wrapper.
        WindowsDeploymentServiceImpl windows = new WindowsDeploymentServiceImpl(StandInHosts.LOG, StandInHosts.LOG_DUMP, recording, SMB);
        assertThrows(WindowsDeploymentServiceException.class, () -> windows.detectOsVersion(
                new DetectOsVersionRequest().setEndpointInfo(endpoint).setRequesterInfo(new RequesterInfo().setCompany("Acme"))));
        // The failed create is followed by a delete of the same service, in that order.
        assertEquals(List.of("createService nkv-install-runner", "deleteService nkv-install-runner"), calls);
    }

    @Test
    void detectSimpleDetectAndClearCertificateAreUnsupported() {
        // For each unsupported job, FeatureNotSupportedException is the direct cause, one level
        // down.
        assertInstanceOf(FeatureNotSupportedException.class, assertThrows(PackageDeploymentServiceException.class,
                () -> service.detect(new DetectProductRequest().setEndpointInfo(endpoint))).getCause());
        assertInstanceOf(FeatureNotSupportedException.class, assertThrows(PackageDeploymentServiceException.class,
                () -> service.detect(new SimpleDetectProductRequest().setEndpoint(endpoint))).getCause());
        assertInstanceOf(FeatureNotSupportedException.class, assertThrows(PackageDeploymentServiceException.class,
                () -> service.clearCertificate(new ClearCertificateRequest().setEndpointInfo(endpoint))).getCause());
    }

    /** A small package: bh.exe and bhsvc.exe at the root and a library folder, sizes in data descriptors. */
    private WindowsTransporterPackageOptions options() throws Exception {
        // Same name on every call, so a later call overwrites the package.
        File packageFile = new File(tempDir, "transporter.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(packageFile))) {
            for (String name : List.of("bh.exe", "bhsvc.exe", "lib/", "lib/x.dll")) {
                zip.putNextEntry(new ZipEntry(name));
                // Entries ending in / are folders with no bytes; each file holds MZ, a space and
                // its own name.
                zip.write(name.endsWith("/") ? new byte[0] : ("MZ " + name).getBytes());
                zip.closeEntry();
            }
        }
        WindowsTransporterPackageOptions options = new WindowsTransporterPackageOptions().setCompany("Acme").setCompanyFull("Acme Inc.")
                .setProductUuid("Product-Uuid").setProductInstallTypeUuid("TypeUuid").setVersion("1.2.3")
                .setSupportEmail("support@example.org").setWebsiteUrl("https://example.org")
                .setDataPortRangeStart(50000).setDataPortRangeEnd(50100);
        // The product name sets the folder under Program Files that every test inspects and
        // cleans.
        options.setPort(9446).setProductName(PRODUCT).setPackageFile(packageFile);
        return options;
    }

    /** A file in the transporter folder of the share, as an earlier install left it. */
    private static void putTransporterFile(String name, byte[] content) throws Exception {
        // The folders are created before the upload so the file has a place to land.
        SMB.createFolder(new CreateFolderRequest(SambaHost.hostInfo(), smb(PRODUCT_FOLDER)));
        SMB.createFolder(new CreateFolderRequest(SambaHost.hostInfo(), smb(TRANSPORTER_FOLDER)));
        SMB.uploadFile(new UploadFileRequest(SambaHost.hostInfo(), smb(TRANSPORTER_FOLDER + name), new ByteArrayInputStream(content)));
    }

    /** Every file and folder below a share folder, by relative path; files with their text. */
    private static Map<String, String> readFolder(String folder) {
        Map<String, String> files = new HashMap<>();
        // Keys are paths relative to this folder, such as lib/x.dll; folders map to empty text and
        // files to their content read as UTF-8.
        File root = local(folder);
        for (File file : FileUtils.listFilesAndDirs(root, TrueFileFilter.TRUE,
                TrueFileFilter.TRUE)) {
            // listFilesAndDirs includes the root itself, which is skipped.
            if (!file.equals(root)) {
                String name = root.toPath().relativize(file.toPath()).toString();
                files.put(name, file.isDirectory() ? "" : readQuietly(file));
            }
        }
        return files;
    }

    private static String readQuietly(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            // Wrapping the checked exception lets readFolder run inside the progress listener's
            // report method.
            throw new IllegalStateException(e);
        }
    }

    private static void assertFilled(String... texts) {
        for (String text : texts) {
            // Null, empty or a leftover placeholder fails, with the text itself as the message.
            assertTrue(text != null && !text.isEmpty() && !PLACEHOLDER.matcher(text).find(), text);
        }
    }

    private static String sha256(byte[] content) throws Exception {
        // Hex form, the same form as the manifest's digest field and the script's $ManifestSha256.
        return Utils.bytesToHex(MessageDigest.getInstance("SHA-256").digest(content));
    }
}
