/*
 * Runs the Linux jobs of PackageDeploymentServiceImpl with emulation switched on and checks both
 * their responses and the set of paths that the emulated console records for the host. Emulation
 * mode is turned on before each test and back off after it. The shared per-host path set is
 * emptied after each test so that one test's uploads never reach the next. The deploy test adds a
 * path to that set by hand to steer simple detection. The key test checks the folder that
 * injection uploads into.
 */
package com.company.product.emulation.services.deploy.ssh;

import static com.company.product.StandInHosts.LOG;
import static com.company.product.StandInHosts.LOG_DUMP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.StandInHosts;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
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
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationServiceFactory;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Linux jobs of PackageDeploymentServiceImpl in emulation mode, against a host name that
 * resolves nowhere: the emulated console answers every command, no connection is made.
 */
class EmulatedLinuxJobsTest {

    /**
     * The .invalid top-level domain never resolves, so a real connection attempt could not reach a
     * machine; the tests pass only while every command is answered by the emulated console.
     */
    private static final String HOST = "emulated-linux-host.invalid";

    private final PackageDeploymentService service = new PackageDeploymentServiceImpl(LOG, LOG_DUMP);
    /**
     * A normal SSH Linux endpoint with the same user and credentials as the SSH tests, only its
     * host name replaced, so the jobs take their ordinary Linux path.
     */
    private final EndpointInfo endpoint = StandInHosts.sshEndpoint(PackageDeploymentService.OS.LINUX, StandInHosts.SUDO_USER)
            .setHostname(HOST);
    /**
     * A live reference to the emulated machine's path set for HOST, kept in
     * EmulatedRepositoryState beyond this test instance; tests read it to see uploads and add to
     * it to make a path exist.
     */
    private final Set<String> hostPaths = EmulatedRepositoryState.machine(HOST).existingPaths;

    @TempDir
    Path tempDir;

    @BeforeEach
    void emulate() {
        // Every test starts in emulation, so the factory hands out the emulated console to the
        // service's jobs.
        EmulationMode.setProductionMode(false);
    }

    @AfterEach
    void backToProduction() {
        // Restores production mode for whatever runs next, then empties the path set, which would
        // otherwise keep this test's uploads for the same host name.
        EmulationMode.setProductionMode(true);
        hostPaths.clear();
    }

    @Test
    void factoryHandsOutTheConsoleOfTheMode() {
        // The factory reads the mode on each create call: the same call gives the SSH
        // implementation right after the switch in line with it, within one test.
        assertInstanceOf(EmulatedRemoteConsoleCommunicationService.class, RemoteConsoleCommunicationServiceFactory.create(LOG, LOG_DUMP));
        EmulationMode.setProductionMode(true);
        assertInstanceOf(SshCommunicationServiceImpl.class, RemoteConsoleCommunicationServiceFactory.create(LOG, LOG_DUMP));
    }

    @Test
    void simpleDetectAfterADeploy() throws Exception {
        // The installer body is never run by the emulated console; only its upload is recorded,
        // under its own file name in /tmp.
        File packageFile = Files.writeString(tempDir.resolve("transporter-installer.sh"), "exit 0\n").toFile();
        StandInHosts.Progress progress = new StandInHosts.Progress();

        DeployPackageResponse deployed = service.deploy(new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER)
                .setTargetFolder("/opt/emulated")
                .setProgressListener(progress)
                .setOptions(new TransporterPackageOptions().setPort(9446).setProductName("Product").setPackageFile(packageFile)));

        assertEquals(DeployPackageResponse.RESULT.DEPLOYED, deployed.getResult());
        assertEquals(0, deployed.getExitCode());
        // 64 bytes is the key length of the bhsvc.id layout.
        assertEquals(64, deployed.getKey().length);
        assertNotNull(deployed.getFingerprint());
        assertEquals(100, progress.last);
        // Set equality ignores upload order but fails on any extra recorded path, so exactly the
        // installer, the id file and the certificate went to /tmp.
        assertEquals(Set.of("/tmp/transporter-installer.sh", "/tmp/bhsvc.id", "/tmp/certificate.pem"), hostPaths);

        // The emulated console records uploads, not what the installer would lay down.
        SimpleDetectProductRequest detect = new SimpleDetectProductRequest()
                .setEndpoint(endpoint).setTargetFolder("/opt/emulated").setProgressListener(new StandInHosts.Progress());
        // Only /tmp paths are recorded so far, so nothing under /opt/emulated exists and both
        // flags are false.
        SimpleDetectProductResponse nothing = service.detect(detect);
        assertFalse(nothing.isInstalled());
        assertFalse(nothing.isTransporterFolderExists());

        // Recording the folder alone makes isInstalled true while transporter and director
        // installed stay false and the version stays empty, since no version file is recorded.
        hostPaths.add("/opt/emulated/transporter");
        SimpleDetectProductResponse folder = service.detect(detect);
        assertTrue(folder.isInstalled());
        assertTrue(folder.isTransporterFolderExists());
        assertFalse(folder.isTransporterInstalled());
        assertFalse(folder.isDirectorInstalled());
        assertEquals("", folder.getTransporterVersion());
    }

    @Test
    void detectOsVersionGetsTheEmptyAnswersOfTheConsole() throws Exception {
        // The console answers the OS probes with exit 0 and no output, so each field is an empty
        // string rather than null.
        DetectOsVersionResponse os = service.detectOsVersion(new DetectOsVersionRequest().setEndpointInfo(endpoint));

        assertEquals(0, os.getExitCode());
        assertEquals("", os.getOsName());
        assertEquals("", os.getOsVersion());
        assertEquals("", os.getOsType());
    }

    @Test
    void detectRunsTheHostInfoScript() throws Exception {
        // Both scripts have the same body; only the file name differs, and the console answers by
        // that name: collecthostinfo.sh gets host info lines, detect.sh gets nothing.
        File hostInfoScript = Files.writeString(tempDir.resolve("collecthostinfo.sh"), "#!/bin/sh\n").toFile();
        File otherScript = Files.writeString(tempDir.resolve("detect.sh"), "#!/bin/sh\n").toFile();

        DetectProductResponse hostInfo = service.detect(new DetectProductRequest().setEndpointInfo(endpoint)
                .setDetectScriptPath(hostInfoScript.getPath()).setProgressListener(new StandInHosts.Progress()));
        // Host info lines carry none of the detection keys, so every one is logged and skipped.
        assertTrue(hostInfo.isSuccess());
        // Success with a null fingerprint and install path shows that parsing went on over lines
        // it did not know.
        assertEquals(0, hostInfo.getExitCode());
        assertNull(hostInfo.getDetectionInfo().getSystemFingerprint());
        assertNull(hostInfo.getDetectionInfo().getInstallPath());
        assertTrue(hostPaths.contains("/tmp/collecthostinfo.sh"));

        // Any other script gets exit 0 with no output, which detect reports as unsuccessful.
        DetectProductResponse empty = service.detect(new DetectProductRequest().setEndpointInfo(endpoint)
                .setDetectScriptPath(otherScript.getPath()).setProgressListener(new StandInHosts.Progress()));
        // Exit 0 is not enough: empty output makes detect unsuccessful and leaves the detection
        // info null.
        assertFalse(empty.isSuccess());
        assertEquals(0, empty.getExitCode());
        assertNull(empty.getDetectionInfo());
    }

    @Test
    void detectOrInjectKey() throws Exception {
        String target = "/opt/emulated/transporter/bhsvc.id";
        // Detect-only on a path the console has never recorded reports NOT_EXIST and no key.
        DetectOrInjectKeyResponse missing = service.detectOrInjectKey(new DetectOrInjectKeyRequest()
                .setEndpointInfo(endpoint).setTargetFile(target).setDetectOnly(true));
        assertEquals(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, missing.getResult());
        assertNull(missing.getKey());

        // Writes the key, then restarts the service: 40 s of waiting.
        String key = DeployUtils.encodeHex(DeployUtils.generateKey());
        DetectOrInjectKeyResponse injected = service.detectOrInjectKey(new DetectOrInjectKeyRequest()
                .setEndpointInfo(endpoint).setTargetFile(target).setKey(key));
        // The response carries the hex key that was passed in; the later match checks that the id
        // file went into a /tmp folder named bhsvc. plus a 36-character UUID-shaped suffix, not
        // straight into /tmp.
        assertEquals(DetectOrInjectKeyResponse.RESULT.INJECTED, injected.getResult());
        assertEquals(key, injected.getKey());
        // Uploaded into a key folder of its own; the emulated console records no removal.
        assertTrue(hostPaths.stream().anyMatch(path -> path.matches("/tmp/bhsvc\\.[-0-9a-f]{36}/bhsvc\\.id")), hostPaths.toString());
    }
}
