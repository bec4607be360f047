/*
 * Sends an SSH OS detection and an SMB file check through the HTTP CONNECT proxy and proves that
 * each used it by counting matching CONNECT lines in the proxy's log before and after the call.
 * The counts are compared, not read as absolute values, because the log is shared and keeps lines
 * from earlier requests. The last test points both paths at a port with no listener and checks
 * that each failure surfaces as a TimeoutException flagged as a proxy error, reached through a
 * different cause chain on each path.
 */
package com.company.product.services.deploy.proxy;

import static com.company.product.StandInHosts.HOST;
import static com.company.product.StandInHosts.LOG;
import static com.company.product.StandInHosts.LOG_DUMP;
import static com.company.product.StandInHosts.PASSWORD;
import static com.company.product.StandInHosts.PROXY_PORT;
import static com.company.product.StandInHosts.SMB_SHARE_DIR;
import static com.company.product.StandInHosts.SMB_USER;
import static com.company.product.StandInHosts.SSH_PORT;
import static com.company.product.StandInHosts.SUDO_USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.StandInHosts;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.exception.SmbException;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationServiceFactory;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.TimeoutException;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * A request with a TransporterHostProxyInfoDto reaches its host through the HTTP CONNECT proxy
 * (tinyproxy on 127.0.0.1:8888); with the proxy down the failure is reported as a proxy error.
 */
class TransporterProxyTest {

    /** Nothing listens here: the proxy is down. */
    private static final int DOWN_PROXY_PORT = 8899;

    /**
     * Proxy info pointing at HOST on the given port. The fifth argument is a fixed label, and the
     * remaining arguments are null or false.
     */
    private static TransporterHostProxyInfoDto proxy(int port) {
        return new TransporterHostProxyInfoDto(HOST, port, null, null, "proxy-1", false, null);
    }

    /** How many CONNECT requests to the port the proxy has logged so far. */
    private static long proxiedConnects(int port) throws Exception {
        // For port 22 this looks for "CONNECT " + HOST + ":22 ". The trailing space keeps it from
        // also matching ports such as 2222.
        String request = "CONNECT " + HOST + ":" + port + " ";
        // The whole log is re-read on every call, so each count includes everything the proxy has
        // logged up to that moment.
        return Files.readAllLines(new File(StandInHosts.HOSTS_DIR, "proxy/tinyproxy.log").toPath()).stream()
                .filter(line -> line.contains(request)).count();
    }

    @Test
    void linuxDetectOsVersionGoesThroughTheProxy() throws Exception {
        // Exactly one more CONNECT to the SSH port afterwards means the detection opened a single
        // tunnel, and that it went through the proxy rather than straight to the host.
        long before = proxiedConnects(SSH_PORT);
        DetectOsVersionRequest request = new DetectOsVersionRequest().setEndpointInfo(
                StandInHosts.sshEndpoint(PackageDeploymentService.OS.LINUX, SUDO_USER)
                        .setTransporterHostProxyInfoDto(proxy(PROXY_PORT)));
        DetectOsVersionResponse response = new PackageDeploymentServiceImpl(LOG, LOG_DUMP).detectOsVersion(request);
        // The reported OS type must be exactly "Linux".
        assertEquals("Linux", response.getOsType());
        assertEquals(before + 1, proxiedConnects(SSH_PORT));
    }

    @Test
    void smbCheckFileGoesThroughTheProxy() throws Exception {
        File file = new File(SMB_SHARE_DIR, "proxy-check.txt");
        // The file is written into the local directory behind the share, so the SMB check has
        // something real to find at C$/proxy-check.txt.
        Files.writeString(file.toPath(), "x");
        // 445 is the standard TCP port for SMB, so the proxy logs the tunnel to that port.
        long before = proxiedConnects(445);
        try {
            HostInfo hostInfo = new HostInfo(HOST, SMB_USER, PASSWORD, proxy(PROXY_PORT), HostInfo.OS_TYPE.WINDOWS);
            assertTrue(new SmbDeploymentServiceImpl().checkFile(new CheckFileRequest(hostInfo, "smb://" + HOST + "/C$/proxy-check.txt")));
            assertEquals(before + 1, proxiedConnects(445));
        } finally {
            // Removes the file even when an assertion above fails, so later runs start without it.
            Files.delete(file.toPath());
        }
    }

    @Test
    void proxyDownIsReportedAsProxyErrorOnBothPaths() {
        // The retry count is set to 1 to limit how often the connect through the dead proxy is
        // repeated before the failure comes back.
        SshConnectionInfo connectionInfo = new SshConnectionInfo(HOST, SSH_PORT, SshConnectionInfo.TARGET_OS.UBUNTU,
                new UsernamePasswordCredentials(SUDO_USER, PASSWORD), proxy(DOWN_PROXY_PORT))
                .setRetryCount(1);
        // With nothing listening on DOWN_PROXY_PORT the connect cannot start. The SSH path must
        // report this as a TimeoutException whose isProxyError is true, and the message is shown
        // if it is not.
        TimeoutException sshFailure = assertThrows(TimeoutException.class, () ->
                RemoteConsoleCommunicationServiceFactory.create(LOG, LOG_DUMP).connectToSsh(new ConnectRequest(connectionInfo)));
        assertTrue(sshFailure.isProxyError(), sshFailure.getMessage());

        HostInfo hostInfo = new HostInfo(HOST, SMB_USER, PASSWORD, proxy(DOWN_PROXY_PORT), HostInfo.OS_TYPE.WINDOWS);
        // On the SMB path the same failure arrives wrapped twice: a service exception whose cause
        // is an SmbException whose cause is the TimeoutException. Each layer of that chain is
        // asserted in turn.
        SmbDeploymentServiceException smbFailure = assertThrows(SmbDeploymentServiceException.class, () ->
                new SmbDeploymentServiceImpl().checkFile(new CheckFileRequest(hostInfo, "smb://" + HOST + "/C$/x.txt")));
        SmbException smbException = assertInstanceOf(SmbException.class, smbFailure.getCause());
        TimeoutException timeout = assertInstanceOf(TimeoutException.class, smbException.getCause());
        assertTrue(timeout.isProxyError(), timeout.getMessage());
    }
}
