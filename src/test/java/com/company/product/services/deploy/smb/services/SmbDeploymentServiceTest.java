/*
 * Drives SmbDeploymentServiceImpl against the share C$, keeping every path under FOLDER, which is
 * deleted from the local directory behind the share after each test. Results are checked through
 * the service's own queries and, where content matters, through the local files, so both sides of
 * the share must agree. The tests cover connection outcomes, creating, reading and removing files
 * and folders, lock detection while a second client holds a file open, and a session that does
 * several steps over one logon and fails once it is closed.
 */
package com.company.product.services.deploy.smb.services;

import static com.company.product.services.deploy.smb.services.SambaHost.local;
import static com.company.product.services.deploy.smb.services.SambaHost.smb;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.StandInHosts;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.call.request.CheckConnectionRequest;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.FindLockedFilesRequest;
import com.company.product.services.deploy.smb.call.request.GetFreeSpaceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.call.response.CheckConnectionResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.session.SmbUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * SmbDeploymentService against the Samba share C$.
 */
class SmbDeploymentServiceTest {

    private static final String FOLDER = "smb-service-test/";

    private final SmbDeploymentService service = new SmbDeploymentServiceImpl();
    private final HostInfo host = SambaHost.hostInfo();

    @AfterEach
    void removeTestFolder() throws Exception {
        // Runs even after a failed test, so leftovers never carry into the next test.
        FileUtils.deleteDirectory(local(FOLDER));
    }

    @Test
    void checkConnectionNamesTheHostOrTellsWhyNot() {
        // The same request object is reused below; its setters return it, so each later call
        // changes this request instead of building a new one.
        CheckConnectionRequest request = new CheckConnectionRequest()
                .setHosts(List.of(StandInHosts.HOST)).setUsername(StandInHosts.SMB_USER).setPassword(StandInHosts.PASSWORD);
        // A good logon names the host that answered and gives no reason.
        CheckConnectionResponse good = service.checkConnection(request);
        assertEquals(StandInHosts.HOST, good.getHost());
        assertNull(good.getReason());

        // The host is reachable but refuses the logon, so it is still named and the reason is
        // INVALID_CREDENTIAL.
        CheckConnectionResponse wrongPassword = service.checkConnection(request.setPassword("wrong"));
        assertEquals(StandInHosts.HOST, wrongPassword.getHost());
        assertEquals(CheckConnectionResponse.REASON.INVALID_CREDENTIAL, wrongPassword.getReason());

        // Neither host can be reached: the proxy they go through is a closed local port.
        CheckConnectionResponse unreachable = service.checkConnection(request.setPassword(StandInHosts.PASSWORD)
                .setHosts(List.of(StandInHosts.HOST, "localhost"))
                .setTransporterHostProxyInfoDto(new TransporterHostProxyInfoDto(StandInHosts.HOST, 1, null, null, null, false, null)));
        // The password is set back to the right one first, so only reachability fails. When no
        // host answers, no host is named and the reason is INVALID_OS_CONFIGURATION.
        assertNull(unreachable.getHost());
        assertEquals(CheckConnectionResponse.REASON.INVALID_OS_CONFIGURATION, unreachable.getReason());
    }

    @Test
    void filesAndFoldersAreCreatedReadAndRemoved() throws Exception {
        service.createFolder(new CreateFolderRequest(host, smb(FOLDER)));
        service.createFolder(new CreateFolderRequest(host, smb(FOLDER + "sub/")));
        // Creating a folder that already exists must not throw.
        service.createFolder(new CreateFolderRequest(host, smb(FOLDER + "sub/")));
        assertTrue(service.checkFolder(new CheckFolderRequest(host, smb(FOLDER + "sub/"))));
        assertTrue(service.checkEmptyFolder(new CheckFolderRequest(host, smb(FOLDER + "sub/"))));
        // A missing folder counts as not empty; it is not reported as an error.
        assertFalse(service.checkEmptyFolder(new CheckFolderRequest(host, smb(FOLDER + "missing/"))));

        service.uploadFile(new UploadFileRequest(host, smb(FOLDER + "text.txt"), "one\r\ntwo", null));
        service.uploadFile(new UploadFileRequest(host, smb(FOLDER + "sub/data.bin"), new ByteArrayInputStream(new byte[]{1, 2, 3})));
        try (OutputStream out = service.createFile(new CreateFileRequest(host, smb(FOLDER + "stream.txt")))) {
            out.write("streamed".getBytes(StandardCharsets.UTF_8));
        }
        service.createEmptyFile(new CreateFileRequest(host, smb(FOLDER + "empty.txt")));
        // Once sub/ holds data.bin it is no longer empty.
        assertFalse(service.checkEmptyFolder(new CheckFolderRequest(host, smb(FOLDER + "sub/"))));
        assertTrue(service.checkFile(new CheckFileRequest(host, smb(FOLDER + "empty.txt"))));
        assertEquals(0, local(FOLDER + "empty.txt").length());
        assertEquals("streamed", Files.readString(local(FOLDER + "stream.txt").toPath()));

        // One string comes back per URL, in request order, with lines joined by "\n" and a "\n"
        // after each line: "one\r\ntwo" becomes "one\ntwo\n", and "streamed" becomes "streamed\n".
        assertArrayEquals(new String[]{"one\ntwo\n", "streamed\n"},
                service.downloadFile(new DownloadFileRequest(host, smb(FOLDER + "text.txt"), smb(FOLDER + "stream.txt"))));
        assertArrayEquals(new byte[]{1, 2, 3}, service.downloadFileAsByteArray(new DownloadFileRequest(host, smb(FOLDER + "sub/data.bin"))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The return value is the number of bytes copied into the stream: "streamed" is 8 bytes.
        assertEquals(8, service.downloadFileToOutputStream(new DownloadFileRequest(host, smb(FOLDER + "stream.txt")), out));
        assertEquals("streamed", out.toString(StandardCharsets.UTF_8));
        // The handler gets the file's input stream, and whatever it returns is passed back; here
        // that is the first line, "one".
        assertEquals("one", service.downloadFileByHandler(new DownloadFileRequest(host, smb(FOLDER + "text.txt")),
                in -> new Scanner(in, StandardCharsets.UTF_8).nextLine()));
        // The handler form must throw when given two URLs, even though the handler itself would
        // succeed.
        assertThrows(SmbDeploymentServiceException.class, () -> service.downloadFileByHandler(
                new DownloadFileRequest(host, smb(FOLDER + "text.txt"), smb(FOLDER + "stream.txt")), in -> 0));
        // A missing file throws; it does not come back as empty content.
        assertThrows(SmbDeploymentServiceException.class, () -> service.downloadFile(new DownloadFileRequest(host, smb(FOLDER + "missing.txt"))));
        // smb("") is the root of C$, whose free space must be above zero.
        assertTrue(service.getFreeSpace(new GetFreeSpaceRequest(host, smb(""))) > 0);

        // The missing second path is skipped without error, while text.txt is still removed.
        service.deleteFile(new DeleteFileRequest(host, smb(FOLDER + "text.txt"), smb(FOLDER + "missing.txt")));
        assertFalse(service.checkFile(new CheckFileRequest(host, smb(FOLDER + "text.txt"))));
        // The folder still holds sub/data.bin, stream.txt and empty.txt, so this checks that a
        // folder with contents is removed.
        service.deleteFolder(new DeleteFolderRequest(host, smb(FOLDER)));
        assertFalse(local(FOLDER).exists());
    }

    @Test
    void findLockedFilesReportsAFileHeldOpenWithoutDeleteSharing() throws Exception {
        service.createFolder(new CreateFolderRequest(host, smb(FOLDER)));
        service.uploadFile(new UploadFileRequest(host, smb(FOLDER + "bh.exe"), "MZ", null));
        // The missing path must neither be reported as locked nor make the call fail.
        List<String> paths = List.of(smb(FOLDER + "bh.exe"), smb(FOLDER + "missing.exe"));

        try (AutoCloseable held = SambaHost.holdOpen(FOLDER + "bh.exe")) {
            assertEquals(Set.of(smb(FOLDER + "bh.exe")), service.findLockedFiles(new FindLockedFilesRequest(host, paths)));
        }
        assertEquals(Set.of(), service.findLockedFiles(new FindLockedFilesRequest(host, paths)));
    }

    @Test
    void sessionCreatesFoldersAndUploadsOverOneLogon() throws Exception {
        SmbDeploymentSession session = service.openSession(host);
        try (session) {
            session.createFolder(smb(FOLDER));
            session.createFolder(smb(FOLDER + "sub/"));
            session.uploadFile(smb(FOLDER + "sub/a.txt"), new ByteArrayInputStream("a".getBytes(StandardCharsets.UTF_8)), null);
        }
        assertEquals("a", Files.readString(local(FOLDER + "sub/a.txt").toPath()));
        // A closed session refuses further work with the service's own exception.
        assertThrows(SmbDeploymentServiceException.class, () -> session.createFolder(smb(FOLDER + "late/")));
        // A wrong password makes openSession fail, and SmbUtils must still classify the cause as a
        // refused logon.
        SmbDeploymentServiceException refused = assertThrows(SmbDeploymentServiceException.class,
                () -> service.openSession(SambaHost.hostInfo().setPassword("wrong")));
        assertTrue(SmbUtils.isNotAuthorizedException(refused.getCause()), "a refused logon stays an authentication failure");
    }
}
