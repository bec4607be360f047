/*
 * Exercises the SSH console service against a live OpenSSH server. It logs in by password and by
 * key, probes whether sshd listens, detects each user's sudo mode, runs commands in every sudo
 * mode, and moves files both ways. Each test opens its own Connection through connectToSsh and
 * closes it itself. Commands go through an ExecuteRequest.Builder that is reset before each build.
 * Detection results are held in ShellDetectionCache, static state that outlives a single test, so
 * the reuse test clears it first.
 */
package com.company.product.services.deploy.ssh;

import static com.company.product.StandInHosts.HOST;
import static com.company.product.StandInHosts.PASSWORD;
import static com.company.product.StandInHosts.SSH_PORT;
import static com.company.product.StandInHosts.SUDO_PASSWORD_USER;
import static com.company.product.StandInHosts.SUDO_USER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ethz.ssh2.Connection;

import com.company.product.StandInHosts;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest.SUDO_MODE;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;

/**
 * The SSH console as RemoteConsoleCommunicationServiceFactory hands it out, against the OpenSSH
 * stand-in on 127.0.0.1:2222.
 */
class SshCommunicationServiceTest {
    /**
     * JUnit creates a new test instance per method by default, so each test gets its own service;
     * only static caches are shared.
     */
    private final RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(StandInHosts.LOG, StandInHosts.LOG_DUMP);

    private static SshConnectionInfo info(EntranceCredentials credentials) {
        // Retry count 1 limits how often a failing connect is attempted, so the wrong-password and
        // closed-port cases below end quickly.
        return new SshConnectionInfo(HOST, SSH_PORT, SshConnectionInfo.TARGET_OS.LINUX, credentials).setRetryCount(1);
    }

    /**
     * All password logins share PASSWORD; the user alone decides whether sudo needs no password or
     * asks for one.
     */
    private static SshConnectionInfo info(String user) {
        return info(new UsernamePasswordCredentials(user, PASSWORD));
    }

    private String run(ExecuteRequest.Builder builder, SUDO_MODE mode, String command) throws Exception {
        // reset before setting the mode keeps a sudo mode or password from the previous command
        // out of this one. The connection and a default sudo password set on the builder still
        // apply, which the password runs below rely on.
        ExecuteResponse response = ssh.execCmd(builder.reset().setSudoMode(mode).build(command));
        // On failure the command's own output becomes the assertion message, so the remote error
        // is visible.
        assertTrue(response.isSuccess(), response.getResult());
        return response.getResult().trim();
    }

    @Test
    void connectsWithPasswordAndWithKeyAndRejectsAWrongPassword() throws Exception {
        Connection byPassword = ssh.connectToSsh(new ConnectRequest(info(SUDO_USER)));
        // Under SKIP no sudo is used, so id -un must print the login user.
        assertEquals(SUDO_USER, run(new ExecuteRequest.Builder().setConnection(byPassword), SUDO_MODE.SKIP, "id -un"));
        byPassword.close();

        String key = Files.readString(StandInHosts.PRIVATE_KEY.toPath());
        // The key file's text is passed as it is, with null as the third argument.
        Connection byKey = ssh.connectToSsh(new ConnectRequest(info(new LinuxPkiCredentials(SUDO_USER, key, null))));
        assertEquals(SUDO_USER, run(new ExecuteRequest.Builder().setConnection(byKey), SUDO_MODE.SKIP, "id -un"));
        byKey.close();

        // A rejected password surfaces as InvalidCredentialsException from connectToSsh, not as a
        // returned connection.
        assertThrows(InvalidCredentialsException.class,
                () -> ssh.connectToSsh(new ConnectRequest(info(new UsernamePasswordCredentials(SUDO_USER, "wrong")))));
    }

    @Test
    void isSshEnabledOnlyWhereSshdListens() throws Exception {
        assertTrue(ssh.isSshEnabled(new ConnectRequest(info(SUDO_USER))));
        // Nothing listens on port 1, so the probe must answer false rather than throw.
        SshConnectionInfo closedPort = new SshConnectionInfo(HOST, 1, SshConnectionInfo.TARGET_OS.LINUX,
                new UsernamePasswordCredentials(SUDO_USER, PASSWORD)).setRetryCount(1);
        assertFalse(ssh.isSshEnabled(new ConnectRequest(closedPort)));
    }

    @Test
    void configureBuilderDetectsSudoForBothUsers() throws Exception {
        Connection deployer = ssh.connectToSsh(new ConnectRequest(info(SUDO_USER)));
        ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(deployer);
        // configureBuilder probes the host over the builder's connection and stores the detected
        // sudo mode and the bash setting on the builder. These survive reset, as the build after
        // reset shows.
        ssh.configureBuilder(info(SUDO_USER), builder);
        ExecuteRequest request = builder.reset().build("true");
        assertEquals(SUDO_MODE.USE_NO_PASSWORD, request.getSudoMode());
        assertTrue(request.isUseBash());
        deployer.close();

        Connection deploypw = ssh.connectToSsh(new ConnectRequest(info(SUDO_PASSWORD_USER)));
        builder = new ExecuteRequest.Builder().setConnection(deploypw);
        ssh.configureBuilder(info(SUDO_PASSWORD_USER), builder);
        request = builder.reset().build("true");
        // For the user whose sudo asks for a password, detection chooses USE_WITH_PASSWORD and
        // takes the sudo password from the login credentials.
        assertEquals(SUDO_MODE.USE_WITH_PASSWORD, request.getSudoMode());
        assertEquals(PASSWORD, request.getSudoPassword());
        deploypw.close();
    }

    @Test
    void detectionIsReusedUntilAStaleAnswerForgetsIt() throws Exception {
        // Without clearing, a detection cached by an earlier test would make the first call below
        // report reuse.
        ShellDetectionCache.clear();
        SshConnectionInfo info = info(SUDO_PASSWORD_USER);
        Connection connection = ssh.connectToSsh(new ConnectRequest(info));
        ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);

        // The return value tells the two paths apart: false means it detected, true means it
        // filled the builder from the cache.
        assertFalse(ssh.configureBuilderReusingDetection(info, builder), "the first call detects");
        ExecuteRequest.Builder reused = new ExecuteRequest.Builder().setConnection(connection);
        assertTrue(ssh.configureBuilderReusingDetection(info, reused), "the second call reuses");
        // A builder filled from the cache carries the same mode and password that detection
        // produced.
        assertEquals(SUDO_MODE.USE_WITH_PASSWORD, reused.reset().build("true").getSudoMode());
        assertEquals(PASSWORD, reused.reset().build("true").getSudoPassword());

        // A response reporting success leaves the cached detection in place, so the next call
        // still reuses it.
        ssh.forgetDetectionIfStale(info, new ExecuteResponse(0, "done", true));
        assertTrue(ssh.configureBuilderReusingDetection(info, new ExecuteRequest.Builder().setConnection(connection)));
        // A command the shell cannot find yields a failed response. forgetDetectionIfStale drops
        // the cached detection for it, so the next call detects again.
        ssh.forgetDetectionIfStale(info, ssh.execCmd(builder.reset().build("no-such-command")));
        assertFalse(ssh.configureBuilderReusingDetection(info, new ExecuteRequest.Builder().setConnection(connection)));
        connection.close();
    }

    @Test
    void execCmdRunsInEachSudoMode() throws Exception {
        Connection deployer = ssh.connectToSsh(new ConnectRequest(info(SUDO_USER)));
        ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(deployer);
        assertEquals(SUDO_USER, run(builder, SUDO_MODE.SKIP, "id -un"));
        // USE_NO_PASSWORD wraps the command in sudo, so the same id -un now reports root.
        assertEquals("root", run(builder, SUDO_MODE.USE_NO_PASSWORD, "id -un"));
        deployer.close();

        Connection deploypw = ssh.connectToSsh(new ConnectRequest(info(SUDO_PASSWORD_USER)));
        // The default sudo password survives reset, so every run on this builder gets it without
        // setting it per command.
        builder = new ExecuteRequest.Builder().setConnection(deploypw).setSudoPasswordDefault(PASSWORD);
        String out = run(builder, SUDO_MODE.USE_WITH_PASSWORD, "id -un; echo " + PASSWORD);
        // The echoed password comes back as asterisks. Carriage returns are removed first because
        // the output may carry CRLF line ends.
        assertEquals("root\n******", out.replace("\r", ""), "the password is masked");
        // The pattern matches the password but is not it, so grep's own command line does not count.
        String passwordPattern = PASSWORD.substring(0, PASSWORD.length() - 1) + "[" + PASSWORD.charAt(PASSWORD.length() - 1) + "]";
        // grep -c prints the number of matching command lines. || true keeps the exit status at
        // zero when that number is 0 (grep exits 1 then), so run does not treat it as failure. For
        // a password abc the pattern is ab[c].
        assertEquals("0", run(builder, SUDO_MODE.USE_WITH_PASSWORD, "ps -eo args | grep -c '" + passwordPattern + "' || true"),
                "no command line on the host holds the sudo password");

        // An explicit setSudoPassword overrides the builder default for this one command; the exec
        // timeout bounds how long a rejected sudo can hold the test.
        ExecuteResponse wrongPassword = ssh.execCmd(builder.reset().setSudoMode(SUDO_MODE.USE_WITH_PASSWORD)
                .setSudoPassword("wrong").setMaxExecTimeout(30000).build("id -un"));
        assertTrue(wrongPassword.isFailure());
        deploypw.close();
    }

    @Test
    void uploadsAndDownloadsFiles() throws Exception {
        // The directory is opened to everyone so the SSH login user can write into it whatever
        // user the test runs as. The test then reads results straight from the local file system.
        Path dir = Files.createTempDirectory(Paths.get("/tmp"), "ssh-it");
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        Connection connection = ssh.connectToSsh(new ConnectRequest(info(SUDO_USER)));
        try {
            Path source = Files.writeString(Files.createTempFile("ssh-it", ".txt"), "file body\n");
            // The upload keeps the source file's name inside the target folder.
            ssh.uploadFile(new UploadRequest().setConnection(connection).setSourceFile(source.toFile()).setUploadPath(dir.toString()));
            Path uploaded = dir.resolve(source.getFileName());
            assertEquals("file body\n", Files.readString(uploaded));
            // The uploaded file ends up with owner-only mode rwx------.
            assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(uploaded)));
            Files.delete(source);

            // Zero, 255 and a newline would all be altered by any text or charset conversion, so
            // the byte-for-byte comparison catches one.
            byte[] bytes = {0, 1, 2, (byte) 255, '\n'};
            ssh.uploadStream(new UploadStreamRequest().setConnection(connection).setStream(new ByteArrayInputStream(bytes))
                    .setUploadPath(dir.toString()).setFileName("stream.bin"));
            assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("stream.bin")));

            Path target = dir.resolve("downloaded.txt");
            ssh.downloadFile(new DownloadRequest().setConnection(connection).setRemotePath(uploaded.toString()).setTargetFile(target.toFile()));
            assertEquals("file body\n", Files.readString(target));

            assertEquals("file body\n", ssh.downloadText(new DownloadRequest().setConnection(connection).setRemotePath(uploaded.toString())));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The return value is the number of bytes written, 5 for this five-byte file.
            assertEquals(5, ssh.downloadFileToOutputStream(
                    new DownloadRequest().setConnection(connection).setRemotePath(dir + "/stream.bin"), out));
            assertArrayEquals(bytes, out.toByteArray());

            // A missing remote file raises IOException instead of yielding empty text.
            assertThrows(IOException.class,
                    () -> ssh.downloadText(new DownloadRequest().setConnection(connection).setRemotePath(dir + "/missing")));
        } finally {
            // Cleanup runs even when an assertion fails.
            connection.close();
            // The directory must be empty before Files.delete can remove it, so its files go
            // first. try-with-resources closes the open directory stream.
            try (var files = Files.list(dir)) {
                // The method-reference cast turns the stream into an Iterable. A plain loop can
                // then let IOException from Files.delete propagate, which a forEach lambda would
                // not allow.
                for (Path p : (Iterable<Path>) files::iterator) {
                    Files.delete(p);
                }
            }
            Files.delete(dir);
        }
    }
}
