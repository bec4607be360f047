/*
 * Opens SSH connections, authenticates them, moves files over SCP and runs shell commands on a
 * remote host, and detects how commands should be wrapped there. connectToSsh builds on
 * doConnect's retry loop, then picks public-key, password, none or keyboard-interactive login from
 * the credential type and the methods the server offers. execCmd wraps each command in sh or bash,
 * optionally under sudo with the password fed through stdin, and waitForCompletion drains stdout
 * until an exit status, a stop or a timeout. The configureBuilder variants run small probe
 * commands through execCmd to choose the bash and sudo defaults of an ExecuteRequest.Builder, and
 * configureBuilderReusingDetection and forgetDetectionIfStale keep those choices in
 * ShellDetectionCache. Every session's output also passes through registerSessionOutput, which
 * raises a sticky password-expired flag.
 */
package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPInputStream;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.deploy.ssh.util.HostKeyVerifierImpl;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * An instance keeps state between calls: remainingMethods is written during a username/password
 * login and read by methodPossible, and the session output tail and expiry flag collect across
 * every execCmd call made on the instance.
 */
public class SshCommunicationServiceImpl implements RemoteConsoleCommunicationService {

    /**
     * Receives progress messages such as connection attempts, retries and masked commands; execCmd
     * and the probes check it for null before use, while doConnect does not.
     */
    private Logger logger;
    /**
     * Receives the command text (or "<hidden>") and the exit code with captured output after each
     * execCmd call; it may be null, in which case nothing is dumped.
     */
    private Logger loggerDump;
    /**
     * Authentication methods the server still offers for the user, filled in connectToSsh; while
     * it is null, methodPossible answers false for every method.
     */
    private String[] remainingMethods;

    /**
     * Poll interval in milliseconds, used both to slice the retry delay in doConnect and between
     * exit-status checks in waitForCompletion; for example, a 1000 ms retry delay is slept as 300,
     * 300, 300 and 100 ms.
     */
    private static final int CONNECTION_POLL_RATE = 300;

    /**
     * Exit code a shell returns when the command cannot be found; detectLegacySudoMode maps it to
     * SKIP and forgetDetectionIfStale treats it as a sign of stale detection.
     */
    private static final int COMMAND_NOT_FOUND = 127;
    /**
     * Matched against the lower-cased output of the sudo -l probe, so the sudo message is found
     * whatever its capitalisation.
     */
    private static final String SUDO_PASSWORD_IS_REQUIRED = "password is required";
    /**
     * Permission mode given to every file uploaded over SCP.
     */
    private static final String ACCESS_MODE = "0700";
    private static final String PASSWORD_METHOD_NAME = "password";
    private static final String KEYBOARD_INTERACTIVE_METHOD_NAME = "keyboard-interactive";
    /**
     * Runs nothing through sudo non-interactively; its exit code tells whether sudo would need a
     * password.
     */
    private static final String SUDO_N_TRUE_COMMAND = "sudo -n true";
    /**
     * Same probe after -k discards cached sudo credentials, so exit 0 shows that no password is
     * needed at all, not only that a recent login is still cached.
     */
    private static final String SUDO_K_N_TRUE_COMMAND = "sudo -k -n true";

    /** Shell exit code for a command that was found but is not executable. */
    private static final int COMMAND_NOT_EXECUTABLE = 126;
    /** Diagnostic prefix written by the sudo binary on the target host. */
    private static final String SUDO_DIAGNOSTIC_PREFIX = "sudo: ";
    /** Password prompt printed by sudo. */
    private static final String SUDO_PASSWORD_PROMPT = "[sudo] password for";

    /**
     * Exit code of the sudo -n true probe taken to mean sudo runs without a password.
     */
    private static final int SUDO_WITHOUT_PASSWORD_EXIT_CODE = 0;
    /**
     * Exit code of the sudo -n true probe taken to mean sudo asks for a password.
     */
    private static final int SUDO_WITH_PASSWORD_EXIT_CODE = 1;

    private static final int CONNECTION_TIMEOUT = 1000 * 60;

    /**
     * Text searched for in session output to detect an expired login password; its length also
     * sets how much of the rolling tail is kept.
     */
    public static final String PASSWORD_EXPIRED = "Your password has expired";

    /** RFC 4254 terminal modes: ECHO (53) off, then TTY_OP_END. */
    private static final byte[] PTY_MODES_NO_ECHO = {53, 0, 0, 0, 0, 0};

    /**
     * Upper bound on the rolling capture of session output used solely for the password-expiry
     * check. The full output continues to flow to the command's result buffer unmodified.
     */
    private static final int SESSION_OUTPUT_TAIL_LIMIT = 4096;

    /**
     * Counts "Defaults" lines in the non-interactive sudo -l output; when there are none it runs
     * plain sudo -l, otherwise sudo -l -n. The AIX variant differs only in the position of grep's
     * -c option.
     */
    private static final String DETECT_SUDO_MODE = "[ $(sudo -l -n 2>/dev/null | grep \"Defaults\" -c) -eq 0 ] && sudo -l || sudo -l -n";
    private static final String DETECT_SUDO_MODE_AIX = "[ $(sudo -l -n 2>/dev/null | grep -c \"Defaults\") -eq 0 ] && sudo -l || sudo -l -n";

    /**
     * Rolling text of recent session output, searched for PASSWORD_EXPIRED; registerSessionOutput
     * bounds it to about SESSION_OUTPUT_TAIL_LIMIT characters.
     */
    private final StringBuilder sessionOutputTail = new StringBuilder();
    /**
     * Set once the expiry marker is seen and never cleared by this class, so it reports any expiry
     * seen on any command this instance has run.
     */
    private volatile boolean passwordExpiredDetected;

    /**
     * Answers keyboard-interactive challenges with the user's password, but only when the server
     * sends exactly one prompt; for any other count every answer stays null. The cast holds
     * because connectToSsh builds it only from UsernamePasswordCredentials.
     */
    static class InteractiveLogic implements InteractiveCallback {

        EntranceCredentials credentials;

        public InteractiveLogic(EntranceCredentials credentials) {
            this.credentials = credentials;
        }

        public String [] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
            String result[] = new String[numPrompts];
            if(numPrompts == 1) {
                result[0] = ((UsernamePasswordCredentials)credentials).getPassword();
            }
            return result;
        }
    }

    public SshCommunicationServiceImpl(Logger logger, Logger loggerDump) {
        this.logger = logger;
        this.loggerDump = loggerDump;
    }

    /**
     * Connects through doConnect, then authenticates according to the credential type; the ok flag
     * makes the finally block close the connection on every path except a successful return, so a
     * failed or cancelled login never leaks a socket.
     */
    @Override
    public Connection connectToSsh(ConnectRequest request) throws InterruptedException, TimeoutException,
        InvalidCredentialsException, SshCommunicationServiceException, AuthenticationMethodFailed {

        SshConnectionInfo connectionInfo = request.getConnectionInfo();

        Connection connection = doConnect(connectionInfo, request.getStopListener());

        boolean ok = false;
        try {
            boolean success;
            EntranceCredentials credentials = connectionInfo.getCredentials();
            boolean isUsernamePasswordLogin = false;

            try {

                if (credentials instanceof LinuxPkiCredentials) {
                    // Key material is passed as characters together with the key's passphrase,
                    // taken from the credentials' password.
                    success = connection.authenticateWithPublicKey(((LinuxPkiCredentials) credentials).getUser(),
                            ((LinuxPkiCredentials) credentials).getKeyMaterial().toCharArray(),
                            ((LinuxPkiCredentials) credentials).getPassword());
                } else if (credentials instanceof UsernamePasswordCredentials) {

                    isUsernamePasswordLogin = true;

                    UsernamePasswordCredentials credential = (UsernamePasswordCredentials) credentials;
                    // Asks the server which methods remain for this user; the answer is kept in
                    // the field so methodPossible and the failure branch below can use it.
                    remainingMethods = connection.getRemainingAuthMethods(credential.getUser());
                    // An empty list from the server still falls through to a login attempt: none
                    // when the password is empty, password otherwise.
                    if (remainingMethods != null && remainingMethods.length == 0) {
                        // An empty password selects the "none" method rather than sending an empty
                        // password.
                        if (credential.getPassword().isEmpty()) {
                            success = connection.authenticateWithNone(credential.getUser());
                        } else {
                            success = connection.authenticateWithPassword(credential.getUser(), credential.getPassword());
                        }
                    } else if (methodPossible(PASSWORD_METHOD_NAME)) {
                        if (credential.getPassword().isEmpty()) {
                            success = connection.authenticateWithNone(credential.getUser());
                        } else {
                            success = connection.authenticateWithPassword(credential.getUser(), credential.getPassword());
                        }
                    } else if (methodPossible(KEYBOARD_INTERACTIVE_METHOD_NAME)) {
                        InteractiveLogic interactiveLogic = new InteractiveLogic(credential);
                        success = connection.authenticateWithKeyboardInteractive(credential.getUser(), interactiveLogic);
                    } else {
                        throw new AuthenticationMethodFailed(LangRemoteDeploy.get("service.ssh.password.keyboard.disabled"));
                    }

                } else {
                    throw new InvalidCredentialsException(LangRemoteDeploy.get("service.ssh.auth.unsupported"));
                }
            } catch (IOException e) {
                //  an interrupt may arrive wrapped in an IOException; report it as a cancellation
                //  instead of as invalid credentials
                rethrowIfInterrupted(e);
                // Any other I/O failure during login is reported as invalid credentials, carrying
                // the library's message.
                throw new InvalidCredentialsException(e.getMessage());
            }

            if (success) {
                ok = true;
                return connection;
            }

            // After a failed username/password login, a server that does not offer the password
            // method yields AuthenticationMethodFailed rather than InvalidCredentialsException;
            // for example, a server offering only keyboard-interactive with a wrong password lands
            // here.
            if (isUsernamePasswordLogin && !methodPossible(PASSWORD_METHOD_NAME)) {
                throw new AuthenticationMethodFailed(LangRemoteDeploy.get("service.ssh.password.keyboard.disabled"));
            } else {
                throw new InvalidCredentialsException(
                        LangRemoteDeploy.get("service.ssh.auth.failed", connectionInfo.getHost(), connectionInfo.getPort()));
            }

        } finally {
            if (!ok) {
                closeQuietly(connection);
            }
        }
    }

    /**
     * Returns a fresh {@link Connection} for the given endpoint and (optional) HTTP proxy.
     */
    Connection newConnection(String hostname, int port, TransporterHostProxyInfoDto proxyInfoDto) {
        // Package-private so a different Connection can be supplied in its place; the proxy
        // descriptor is converted by TransporterHostProxyInfoDto.toHTTPProxyData.
        return new Connection(hostname, port, TransporterHostProxyInfoDto.toHTTPProxyData(proxyInfoDto));
    }


    /**
     * Closes a connection if there is one and swallows any Throwable after printing its stack
     * trace, so cleanup in finally blocks never replaces the exception already in flight.
     */
    private void closeQuietly(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Only checks that an SSH handshake succeeds, without authenticating; connect timeouts and
     * service errors, including a stop request, answer false, and InterruptedException still
     * propagates. The connection is always closed before returning.
     */
    @Override
    public boolean isSshEnabled(ConnectRequest request) throws InterruptedException {
        Connection conn = null;
        try {
            conn = doConnect(request.getConnectionInfo(), request.getStopListener());
        } catch (TimeoutException | SshCommunicationServiceException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(conn);
        }
        return true;
    }

    /**
     * Retries the connection until it succeeds or tried reaches getRetryCount, with getRetryDelay
     * between attempts; with a retry count of 3, failures one and two log a retry and the third
     * throws TimeoutException, while a count of 0 or 1 allows a single attempt.
     */
    Connection doConnect(SshConnectionInfo connectionInfo, StopListener stopListener)
        throws InterruptedException, TimeoutException, SshCommunicationServiceException {

        int tried = 0;

        String hostname = connectionInfo.getHost();
        int port = connectionInfo.getPort();

        // A null or empty host fails at once, without any connection attempt or retry.
        if(hostname == null || hostname.isEmpty()) {
            throw new SshCommunicationServiceException(LangRemoteDeploy.get("service.ssh.conn.failed.invalid.host", hostname));
        }

        while (true) {

            // The stop listener is checked before every attempt, so a stop stops further retries.
            if (stopListener != null && stopListener.isStopped()) {
                throw new SshCommunicationServiceException("stopped");
            }

            Connection conn = null;
            try {
                logger.info(LangRemoteDeploy.get("service.ssh.connecting", hostname, port));
                conn = newConnection(hostname, port, connectionInfo.getTransporterHostProxyInfoDto());
                conn.addConnectionMonitor(reason
                    -> logger.info(LangRemoteDeploy.get("service.ssh.conn.lost", hostname, reason.getMessage()))
                );

                // With a proxy configured the connect timeout is doubled, for example 10000 ms
                // becomes 20000 ms; the read timeout is used as is.
                conn.connect(new HostKeyVerifierImpl(), connectionInfo.getReadTimeout(),
                    Objects.nonNull(connectionInfo.getTransporterHostProxyInfoDto()) ? connectionInfo.getConnectTimeout() * 2 : connectionInfo.getConnectTimeout());

                // A stop that arrives during the handshake closes the fresh connection so the
                // caller never receives one it will not use.
                if (stopListener != null && stopListener.isStopped()) {
                    conn.close();
                    throw new SshCommunicationServiceException("stopped");
                }

                return conn;

            } catch (IOException e) {
                // A failed attempt's connection is closed before any retry, so each loop pass
                // starts from a new Connection.
                closeQuietly(conn);
                ++tried;
                logger.warn(LangRemoteDeploy.get("service.ssh.conn.failed", hostname, port, Utils.getDescription(e)));

                if (tried < connectionInfo.getRetryCount()) {
                    logger.info(LangRemoteDeploy.get("service.ssh.conn.retry"));
                } else {

                    // Retries exhausted behind a proxy: the exception names the proxy host and
                    // port, keeps the proxy descriptor and the raw message, and marks a proxy
                    // error when the message contains any text from
                    // Utils.PROXY_CONNECTION_SOCKET_ERRORS.
                    if (Objects.nonNull(connectionInfo.getTransporterHostProxyInfoDto())) {
                        TimeoutException timeoutException = new TimeoutException(LangRemoteDeploy.get("service.ssh.conn.failed.proxy.timeout",
                                hostname, port, Objects.nonNull(connectionInfo.getTransporterHostProxyInfoDto())
                                ? connectionInfo.getTransporterHostProxyInfoDto().getProxyHost() + ":" + connectionInfo.getTransporterHostProxyInfoDto().getProxyPort() : ""),
                                e.getCause(), hostname, port);

                        timeoutException.setTransporterHostProxyInfoDto(connectionInfo.getTransporterHostProxyInfoDto());
                        timeoutException.setCausedDetailMessage(e.getMessage());
                        timeoutException.setProxyError(Utils.PROXY_CONNECTION_SOCKET_ERRORS.stream().anyMatch(item -> e.getMessage().contains(item)));
                        throw timeoutException;
                    }

                    // Retries exhausted without a proxy: the last IOException is attached as the
                    // connect failure.
                    TimeoutException timeoutException = new TimeoutException(
                            LangRemoteDeploy.get("service.ssh.conn.failed.timeout", hostname, port),
                            e.getCause(), hostname, port);
                    timeoutException.setConnectFailure(e);
                    throw timeoutException;
                }
            }

            // The retry delay is slept in CONNECTION_POLL_RATE slices, so a stop request is
            // noticed within about 300 ms instead of after the whole delay.
            long delayLeft = connectionInfo.getRetryDelay();
            while (delayLeft > 0) {
                if (stopListener != null && stopListener.isStopped()) {
                    throw new SshCommunicationServiceException("stopped");
                }
                long dt = Math.min(delayLeft, CONNECTION_POLL_RATE);
                Thread.sleep(dt);
                delayLeft -= dt;
            }
        }
    }


    /**
     * With useCredentials set, sudo is not probed: its mode follows from the credentials alone,
     * and only the bash probe runs on the host. A non-empty password selects USE_WITH_PASSWORD,
     * anything else USE_NO_PASSWORD, and the password is stored as the default even when it is
     * empty or null.
     */
    @Override
    public void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder, boolean useCredentials) throws IOException, InterruptedException {

        if (!useCredentials) {
            // Without useCredentials the full detection variant below decides both bash and sudo.
            configureBuilder(connectionInfo, builder);
        } else {

            boolean bashSupported = isBashSupported(connectionInfo, builder);

            EntranceCredentials credentials = connectionInfo.getCredentials();
            final ExecuteRequest.SUDO_MODE sudoMode;

            if (credentials instanceof UsernamePasswordCredentials) {

                String password = ((UsernamePasswordCredentials) credentials).getPassword();
                if (null != password && !password.isEmpty()) {
                    sudoMode = ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD;
                } else {
                    sudoMode = ExecuteRequest.SUDO_MODE.USE_NO_PASSWORD;
                }
                builder.setSudoPasswordDefault(password);

            } else {
                sudoMode = ExecuteRequest.SUDO_MODE.USE_NO_PASSWORD;
            }

            builder.setSudoModeDefault(sudoMode).setUseBashDefault(bashSupported);
        }
    }

    /**
     * Runs the bash probe first and sets its result as the builder's default before the sudo
     * probes are built, then maps the detected sudo mode onto the credentials. The bash default is
     * set again at the end because each probe calls builder.reset().
     */
    @Override
    public void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder) throws IOException, InterruptedException {

        boolean bashSupported = isBashSupported(connectionInfo, builder);

        ExecuteRequest.SUDO_MODE sudoMode = detectSudoMode(builder.setUseBashDefault(bashSupported), SshConnectionInfo.TARGET_OS.AIX.equals(connectionInfo.getTargetOs()));
        builder.setSudoModeDefault(mapSudoModeToCredentials(connectionInfo, builder, sudoMode)).setUseBashDefault(bashSupported);
    }

    /**
     * Password-based sudo needs a password, so USE_WITH_PASSWORD becomes SKIP for credentials
     * other than username/password, for example key-based logins, and otherwise stores the
     * password as the builder default; other modes pass through unchanged.
     */
    private static ExecuteRequest.SUDO_MODE mapSudoModeToCredentials(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder, ExecuteRequest.SUDO_MODE sudoMode) {
        if (sudoMode == ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD) {
            EntranceCredentials credentials = connectionInfo.getCredentials();
            if (!(credentials instanceof UsernamePasswordCredentials)) {
                return ExecuteRequest.SUDO_MODE.SKIP;
            }
            builder.setSudoPasswordDefault(((UsernamePasswordCredentials) credentials).getPassword());
        }
        return sudoMode;
    }

    /**
     * Sends a local file by SCP under its own name into the upload directory, announcing
     * File.length() as its size, and reports copy progress to the request's listener; both streams
     * are closed by try-with-resources.
     */
    @Override
    public void uploadFile(UploadRequest request) throws IOException {

        SCPClient scp = request.getConnection().createSCPClient();
        File sourceFile = request.getSourceFile();

        // The remote file gets mode 0700; ganymed-ssh2's SCPClient.put takes no buffer size, so the request's is not used.
        try (SCPOutputStream streamOut = scp.put(sourceFile.getName(), sourceFile.length(),
                request.getUploadPath(), ACCESS_MODE);
             BufferedInputStream streamIn = new BufferedInputStream(Files.newInputStream(sourceFile.toPath()))) {

            StreamUtils.copyStream(streamIn, streamOut, request.getProgressListener());
        }
    }

    /**
     * The SCP size header is taken from inputStream.available() when the transfer starts, and the
     * copy reports no progress.
     */
    @Override
    public void uploadStream(UploadStreamRequest request) throws IOException {

        SCPClient scp = request.getConnection().createSCPClient();
        InputStream inputStream = request.getStream();

        try (SCPOutputStream streamOut = scp.put(request.getFileName(), inputStream.available(),
                request.getUploadPath(), ACCESS_MODE);
             BufferedInputStream streamIn = new BufferedInputStream(request.getStream())) {

            StreamUtils.copyStream(streamIn, streamOut);
        }
    }

    /**
     * Files.newOutputStream with no options creates the target file or truncates an existing one
     * before the remote content is written.
     */
    @Override
    public void downloadFile(DownloadRequest request) throws IOException {

        SCPClient scp = request.getConnection().createSCPClient();

        try (SCPInputStream streamIn = scp.get(request.getRemotePath());
             BufferedOutputStream streamOut = new BufferedOutputStream(Files.newOutputStream(request.getTargetFile().toPath()))) {
            StreamUtils.copyStream(streamIn, streamOut, request.getProgressListener());
        }
    }

    /**
     * Reads the whole remote file into memory and decodes it as UTF-8.
     */
    @Override
    public String downloadText(DownloadRequest request) throws IOException {

        SCPClient scp = request.getConnection().createSCPClient();

        try (SCPInputStream streamIn = scp.get(request.getRemotePath())) {
            return IOUtils.toString(streamIn, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the count from IOUtils.copy, which is -1 for content longer than Integer.MAX_VALUE
     * bytes; the caller's output stream is left open.
     */
    @Override
    public int downloadFileToOutputStream(DownloadRequest request, OutputStream outputStream) throws IOException {

        SCPClient scp = request.getConnection().createSCPClient();

        try (SCPInputStream streamIn = scp.get(request.getRemotePath())) {
            return IOUtils.copy(streamIn, outputStream);
        }
    }

    /**
     * Runs one command in its own session and returns its exit code, its post-processed stdout and
     * a success flag. A command that times out, or is stopped with isReturnOnStop set, comes back
     * with RemoteDeployConstants.EXIT_CODE_TIMEOUT_READ instead of an exit code.
     */
    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException {

        // The optional wait before opening a session can be cut short by an interrupt only when
        // isInterruptibleStartup is set; otherwise Utils.sleepPeacefully is used.
        if(!request.isSkipSessionInitWait()) {
            if (request.isInterruptibleStartup()) {
                Thread.sleep(RemoteDeployConstants.SLEEP_SESSION_INIT);
            } else {
                Utils.sleepPeacefully(RemoteDeployConstants.SLEEP_SESSION_INIT);
            }
        }

        // Each call opens a new session on the request's connection and closes it in the finally
        // block, even when waiting fails.
        Session session = request.getConnection().openSession();

        String command = request.getCommand();
        Integer exitCode;

        String resultDump;

        try {

            // A "dumb" 120x24 PTY without echo is requested, so a sudo password written to stdin
            // never shows in the output. Apart from that password, stdin is closed once the
            // command starts.
            session.requestPTY("dumb", 120, 24, 1024, 768, PTY_MODES_NO_ECHO);
            String stdinText = null;
            // Only stdout is read below; stderr is closed before the command starts.
            session.getStderr().close();

            // Under bash the wrapper adds set -e and pipefail, so a failing step or a failing
            // stage of a pipe such as "false | cat" makes the whole command exit non-zero; sh gets
            // a plain -c wrapper.
            String shell = request.isUseBash() ? "bash" : "sh";
            String shellCommandWrapPrefix = request.isUseBash() ? " -c 'set -e && set -o pipefail && " : " -c '";

            String realCmd;
            if (request.isUseCommandWrap()) {

                switch (request.getSudoMode()) {
                    case SKIP:
                        // Example: command echo 'x' under sh becomes sh -c 'echo '\''x'\''' once
                        // escapeSingleQuote rewrites the inner quotes.
                        realCmd = shell + shellCommandWrapPrefix + escapeSingleQuote(command) + "'";
                        break;
                    case USE_NO_PASSWORD:
                        // sudo runs the wrapped shell directly, relying on sudo not asking for a
                        // password.
                        realCmd = "sudo " + shell + shellCommandWrapPrefix + escapeSingleQuote(command) + "'";
                        break;
                    case USE_WITH_PASSWORD:
                        // pass the password to sudo via stdin, so it stays off every command line
                        // on the host: it is written to the session's stdin, and head hands that
                        // one line on through a pipe. sudo -S reads the password from the pipe,
                        // whose end the command then gets as its stdin. -p "" empties the prompt
                        // so it does not show up in the captured output.
                        stdinText = request.getSudoPassword() + "\n";
                        realCmd = "head -n 1 | sudo -p \"\" -S " +
                                shell + shellCommandWrapPrefix + escapeSingleQuote(command) + "'";
                        break;

                    default:
                        // Any other sudo mode is rejected before a command is sent.
                        throw new FeatureNotSupportedException("unsupported sudo mode: " + request.getSudoMode());
                }
            } else {
                // An unwrapped command is sent exactly as given, and the sudo mode and password
                // are ignored.
                realCmd = command;
            }

            // The command is masked in both raw and escaped form, because a password that the
            // command itself holds appears, once wrapped, only in its escaped form.
            String maskedCmd = hideSensitiveString(realCmd, request.getSudoPassword());

            // Example: the password a'b appears in a wrapped command as a'\''b, so that escaped
            // form is masked as well; a password without quotes is masked only once.
            if (request.getSudoPassword() != null) {
                String escapedPassword = escapeSingleQuote(request.getSudoPassword());
                if (!escapedPassword.equals(request.getSudoPassword())) {
                    maskedCmd = hideSensitiveString(maskedCmd, escapedPassword);
                }
            }

            if(logger != null) {
                // Security-sensitive commands use a different message key, and the dump log shows
                // "<hidden>" instead of the masked command.
                logger.info(LangRemoteDeploy.get(request.isSecuritySensitiveCommand() ? "service.ssh.cmd.out1" : "service.ssh.cmd.out2", maskedCmd));
            }
            if(loggerDump != null) {
                loggerDump.info("SSH Command : " + (request.isSecuritySensitiveCommand() ? "<hidden>" : maskedCmd));
            }

            // The password is written only after execCommand has started the remote process, and
            // stdin is closed right afterwards so any command reading stdin sees end of input.
            session.execCommand(realCmd);
            if (stdinText != null) {
                session.getStdin().write(stdinText.getBytes(StandardCharsets.UTF_8));
            }
            session.getStdin().close();

            StringWriter stdoutCapture = null;

            // When isIgnoreStdout is set no capture is created, so output is only fed to the
            // expiry check and the result stays null.
            exitCode = waitForCompletion(session, request.getConnection(), request.getMaxExecTimeout(),
                    request.isIgnoreStdout() ? null : (stdoutCapture = new StringWriter(1024)),
                    logger, request.getStopListener(), request.isReturnOnStop());

            resultDump= stdoutCapture != null ? stdoutCapture.toString() : null;
            resultDump = postprocessResult(request.isSecuritySensitiveStdout(), request.getSudoPassword(), resultDump);

        } finally {
            session.close();
        }

        if (loggerDump != null) {
            loggerDump.info(LangRemoteDeploy.get("service.ssh.cmd.in", exitCode, resultDump != null && !resultDump.trim().isEmpty()  ? "\r\n" + resultDump : LangRemoteDeploy.get("common.na")));
        }

        // A null exit code, from a timeout, a stop with isReturnOnStop or a dead connection, is
        // reported as RemoteDeployConstants.EXIT_CODE_TIMEOUT_READ.
        exitCode = exitCode == null ? RemoteDeployConstants.EXIT_CODE_TIMEOUT_READ : exitCode;

        Set<Integer> additionalSuccessExitCodes = request.getAdditionalSuccessExitCodes();
        // Success means exit code 0 or a code listed in getAdditionalSuccessExitCodes; for
        // example, grep's exit 1 counts as success when that set contains 1.
        return new ExecuteResponse(exitCode, resultDump,
                exitCode == 0 || ( (additionalSuccessExitCodes != null) && (additionalSuccessExitCodes.contains(exitCode)) ));
    }

    /**
     * Applies post-processing to the command's captured console output: strips a leading
     * "sudo: unable to resolve host" or "Could not chdir to home directory" line, and, when
     * {@code securitySensitiveStdout} is set, masks the sudo password in the output.
     *
     * @param securitySensitiveStdout whether the request produces security-sensitive stdout
     * @param sudoPassword the password that a sensitive capture must not contain
     * @param resultDump the captured stdout
     * @return {@code resultDump} with the noise line removed and, when sensitive, the password masked
     */
    private String postprocessResult(boolean securitySensitiveStdout, String sudoPassword, String resultDump) {

        // Some hosts write noise to stdout before the command output.
        // The stuff known to spoil output: "sudo: unable to resolve host" and "Could not chdir to home directory"

        if(resultDump != null && resultDump.startsWith("sudo: unable to resolve host")) {
            // The sudo resolve-host line is removed only when a newline follows it at a positive
            // index; output that is that single line without a newline is kept unchanged.
            int firstLineEnd = resultDump.indexOf("\n");
            if(firstLineEnd > 0) {

                // The newline is the last character, so the output was only that line and becomes
                // empty.
                if(firstLineEnd == resultDump.length() - 1) {
                    resultDump = "";
                } else {
                    resultDump = resultDump.substring(firstLineEnd + 1);
                }
            }
        }

        // Checked after the sudo line is removed, so output starting with both lines, in that
        // order, loses both.
        if(resultDump != null && resultDump.startsWith("Could not chdir to home directory")) {
            int firstLineEnd = resultDump.indexOf("\n");
            // Without a newline, indexOf gives -1 and substring(0) keeps the whole text.
            resultDump = resultDump.substring(firstLineEnd + 1);
        }

        if (securitySensitiveStdout) {
            resultDump = hideSensitiveString(resultDump, sudoPassword);
        }

        return resultDump;
    }

    /**
     * Pattern.LITERAL makes regex characters in the secret match only themselves, so "p.ss" masks
     * "p.ss" but not "pass"; a null source or a null or empty secret returns the source unchanged.
     */
    private String hideSensitiveString(String source, String sensitiveString) {

        if (source != null && sensitiveString != null && !sensitiveString.isEmpty()) {
            source = Pattern.compile(sensitiveString, Pattern.LITERAL).matcher(source).replaceAll("******");
        }
        return source;
    }

    /**
     * Polls the session until EOF and an exit status arrive or until timeout milliseconds have
     * passed, copying stdout into the capture and sending ignore packets between polls. It returns
     * the exit status, or null when the time runs out, when a stop arrives with returnOnStop set,
     * or when EOF comes on a dead connection before any status.
     */
    Integer waitForCompletion(Session session, Connection connection, int timeout,
                              @N StringWriter stdoutCapture, @N Logger l, @N StopListener stopListener, boolean returnOnStop) throws IOException, InterruptedException {

        // Bytes collect in this buffer and go to the capture only when it is full or the command
        // ends; bufferOffset is its fill level.
        int bufferOffset = 0;
        byte[] buffer = new byte[1024];

        long waitStart = System.currentTimeMillis();
        long spent = 0;
        boolean isEof = false;
        boolean isConnectionDead = false;
        boolean wasClosedOnStop = false;

        InputStream stdout = session.getStdout();

        while (spent < timeout) {

            // The session is closed only on the first pass that sees the stop; without
            // returnOnStop the loop keeps polling until EOF with a status, a dead connection or
            // the timeout.
            if (!wasClosedOnStop && stopListener != null && stopListener.isStopped()) {
                wasClosedOnStop = true;
                // close the channel immediately once stopped
                try {
                    session.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                if (returnOnStop) {
                    return null;
                }
            }

            if (!isEof) {
                // Waits at most RemoteDeployConstants.TIMEOUT_SESSION_WAIT per pass; a TIMEOUT bit
                // in the result means neither data nor EOF arrived.
                int conditions = session.waitForCondition(ChannelCondition.STDOUT_DATA | ChannelCondition.EOF, RemoteDeployConstants.TIMEOUT_SESSION_WAIT);
                if ((conditions & ChannelCondition.TIMEOUT) == 0) {

                    if ((conditions & ChannelCondition.EOF) != 0) {
                        isEof = true;
                    }

                    if ((conditions & ChannelCondition.STDOUT_DATA) != 0) {

                        while (stdout.available() > 0) {

                            // Each read is limited to the buffer's free space; with 1000 bytes
                            // buffered, at most 24 more are read before the flush below.
                            int readLength = Math.min(stdout.available(), buffer.length - bufferOffset);
                            int readResult = stdout.read(buffer, bufferOffset, readLength);
                            if (readResult == -1) {
                                isEof = true;
                            } else {

                                // Feed every chunk to the password-expiry check, independent of
                                // whether a caller log sink is attached.
                                registerSessionOutput(new String(buffer, bufferOffset, readResult, StandardCharsets.UTF_8));

                                // Chunks are logged, and checked for the expiry text, only when
                                // both a capture and a logger are present; the capture itself
                                // receives the untrimmed bytes.
                                if (stdoutCapture != null ) {

                                    String str = new String(buffer, bufferOffset, readResult, StandardCharsets.UTF_8).trim();
                                    if (!str.isEmpty() && l != null) {

                                        // The expiry prompt waits for input, so the command may
                                        // never end: the buffer, this chunk included, is written
                                        // to the capture now, and bufferOffset ends at 0 below.
                                        if (str.contains(PASSWORD_EXPIRED)) {
                                            stdoutCapture.write(new String(buffer, 0, bufferOffset + readResult, StandardCharsets.UTF_8));
                                            // Example: with 100 bytes buffered and a 50-byte
                                            // chunk, all 150 bytes are written, bufferOffset
                                            // becomes -50 and the addition below brings it back to
                                            // 0, so nothing is written twice.
                                            bufferOffset = -readResult;
                                        }

                                        l.info(LangRemoteDeploy.get("service.ssh.cmd.in.dump", str));
                                    }
                                }

                                bufferOffset += readResult;
                            }

                            // A full buffer is flushed to the capture and reused from the start.
                            if (bufferOffset == buffer.length) {
                                if (stdoutCapture != null ) {
                                    String str = new String(buffer, 0, bufferOffset, StandardCharsets.UTF_8);
                                    stdoutCapture.write(str);
                                }
                                bufferOffset = 0;
                            }
                        }
                    }
                }
            }

            if (isEof) {

                Integer exitCode = session.getExitStatus();
                // After EOF the exit status may lag behind, so it is polled every
                // CONNECTION_POLL_RATE ms; once the connection is known to be dead, the current
                // value, possibly null, is returned.
                if (exitCode == null && !isConnectionDead) {
                    // exit status not available yet, check again after some delay
                    Thread.sleep(CONNECTION_POLL_RATE);
                } else {
                    // exit status at last
                    if (bufferOffset > 0 && stdoutCapture != null ) {
                        String str = new String(buffer, 0, bufferOffset, StandardCharsets.UTF_8);
                        stdoutCapture.write(str);
                    }
                    return exitCode;
                }
            }

            spent = System.currentTimeMillis() - waitStart;
            try {
                // The ignore packet serves as a keep-alive and as a liveness check; a failure
                // whose message says the connection is closed marks it dead, and other failures
                // only print a stack trace.
                connection.sendIgnorePacket();
            } catch (IOException e) {

                String msg = e.getMessage();
                if (msg != null && msg.contains("this connection is closed")) {
                    // No point to call any more
                    isConnectionDead = true;
                }

                e.printStackTrace();
            }
        }

        // connection timeout
        return null;
    }
    /**
     * appends fresh session output to the rolling capture used by
     * {@link #isPasswordExpiredDetected()}. The accumulated text is reset as soon as the expiry
     * marker is recognized, and no-ops after the first detection.
     */
    void registerSessionOutput(String chunk) {

        // Null or empty chunks are skipped, and once the flag is set no further text is collected.
        if (passwordExpiredDetected || chunk == null || chunk.isEmpty()) {
            return;
        }

        sessionOutputTail.append(chunk);

        // The search runs over the accumulated tail, not the chunk alone, so a marker split as
        // "Your pass" and "word has expired" across two reads is still found.
        int markerIdx = sessionOutputTail.indexOf(PASSWORD_EXPIRED);
        if (markerIdx >= 0) {
            passwordExpiredDetected = true;
            sessionOutputTail.setLength(0);
            return;
        }

        // bound the accumulated tail so a long-running command can't grow it without limit.
        // keep just enough trailing chars to catch a marker that straddles a chunk boundary.
        if (sessionOutputTail.length() > SESSION_OUTPUT_TAIL_LIMIT) {
            // Example: a tail of 4100 characters is cut to its last PASSWORD_EXPIRED.length()
            // characters, enough to hold any part of the marker that is still waiting for the rest
            // of its text.
            sessionOutputTail.delete(0, sessionOutputTail.length() - PASSWORD_EXPIRED.length());
        }
    }

    @Override
    public boolean isPasswordExpiredDetected() {
        return passwordExpiredDetected;
    }

    /**
     * Runs sudo -n true unwrapped by sudo; exit 1 means a password is needed and exit 0 means none
     * is, and any other outcome, such as a missing sudo or a timeout code, falls back to the
     * legacy sudo -l probe.
     */
    private ExecuteRequest.SUDO_MODE detectSudoMode(ExecuteRequest.Builder builder, boolean isAix) throws IOException, InterruptedException {

        ExecuteRequest request = builder
                .reset()
                .setMaxExecTimeout(RemoteDeployConstants.MAX_COMMAND_EXECUTION_TIMEOUT)
                .setSudoMode(ExecuteRequest.SUDO_MODE.SKIP)
                .build(SUDO_N_TRUE_COMMAND);

        ExecuteResponse out = execCmd(request);
        int exitCode = out.getExitCode();

        final ExecuteRequest.SUDO_MODE sudoMode;

        if (exitCode == SUDO_WITH_PASSWORD_EXIT_CODE) {
            sudoMode = ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD;
        } else if (exitCode == SUDO_WITHOUT_PASSWORD_EXIT_CODE) {
            sudoMode = ExecuteRequest.SUDO_MODE.USE_NO_PASSWORD;
        } else {
            sudoMode = detectLegacySudoMode(builder, isAix);
        }

        return sudoMode;
    }

    /**
     * Runs the sudo -l script: exit 127 gives SKIP, output containing "password is required" in
     * any case gives USE_WITH_PASSWORD, and every other outcome gives USE_NO_PASSWORD.
     */
    private ExecuteRequest.SUDO_MODE detectLegacySudoMode(ExecuteRequest.Builder builder, boolean isAix) throws IOException, InterruptedException{

        String command = isAix ? DETECT_SUDO_MODE_AIX : DETECT_SUDO_MODE;
        ExecuteRequest request = builder
                .reset()
                .setMaxExecTimeout(RemoteDeployConstants.MAX_COMMAND_EXECUTION_TIMEOUT)
                .setSudoMode(ExecuteRequest.SUDO_MODE.SKIP)
                .build(command);

        ExecuteResponse out = execCmd(request);
        String outText = out.getResult();

        if (out.getExitCode() == COMMAND_NOT_FOUND) {
            return ExecuteRequest.SUDO_MODE.SKIP;
        }

        if (outText != null && outText.toLowerCase().contains(SUDO_PASSWORD_IS_REQUIRED)) {
            return ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD;
        }

        return ExecuteRequest.SUDO_MODE.USE_NO_PASSWORD;
    }

    private boolean isBashSupported(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder) throws IOException, InterruptedException  {
        return runBashProbe(connectionInfo, builder) == 0;
    }

    /**
     * @return {@code 0} when the {@code which bash} probe succeeded, otherwise its exit code;
     *         {@code -1000} when the probe timed out.
     */
    private int runBashProbe(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder) throws IOException, InterruptedException {
        // Probes with "which bash" outside sudo, within the standard command time limit.
        ExecuteRequest request = builder.reset()
                .setMaxExecTimeout(RemoteDeployConstants.MAX_COMMAND_EXECUTION_TIMEOUT)
                .setSudoMode(ExecuteRequest.SUDO_MODE.SKIP)
                .build("which bash");
        ExecuteResponse out = execCmd(request);
        // A timed-out probe is only logged here; probeBash decides whether to try again.
        if (out.getExitCode() == RemoteDeployConstants.EXIT_CODE_TIMEOUT_READ && logger != null) {
            logger.info(LangRemoteDeploy.get("service.ssh.bash.probe.timeout", connectionInfo.getHost(), connectionInfo.getPort(), RemoteDeployConstants.MAX_COMMAND_EXECUTION_TIMEOUT));
        }
        // A response counted as successful, including through an extra success code, reads as 0;
        // otherwise the raw exit code, possibly the timeout code, is returned.
        return out.isSuccess() ? 0 : out.getExitCode();
    }

    /**
     * Returns true when cached bash and sudo results were applied without running commands, and
     * false after a full detection. A cached sudo mode is re-mapped to the current credentials
     * each time, so a cached USE_WITH_PASSWORD still becomes SKIP for key-based credentials.
     */
    @Override
    public boolean configureBuilderReusingDetection(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder) throws IOException, InterruptedException {

        ShellDetectionCache.Entry cached = ShellDetectionCache.get(connectionInfo);
        if (cached != null) {
            ExecuteRequest.SUDO_MODE sudoMode = mapSudoModeToCredentials(connectionInfo, builder, cached.getSudoMode());
            builder.setSudoModeDefault(sudoMode).setUseBashDefault(cached.isBash());

            if (logger != null) {
                logger.info(LangRemoteDeploy.get("service.ssh.detection.reused", connectionInfo.getHost(), connectionInfo.getPort(),
                        cached.isBash(), sudoMode));
            }
            return true;
        }

        // cache miss: run full detection and cache the result only when both probes are durable
        BashProbe bash = probeBash(connectionInfo, builder);
        // The bash result is made the default before the sudo probes so they are built under the
        // detected shell.
        SudoProbe sudo = probeSudoMode(builder.setUseBashDefault(bash.present), SshConnectionInfo.TARGET_OS.AIX.equals(connectionInfo.getTargetOs()));

        builder.setSudoModeDefault(mapSudoModeToCredentials(connectionInfo, builder, sudo.mode))
                .setUseBashDefault(bash.present);

        // A result is cached only when both probes gave a durable answer; otherwise the next call
        // detects again.
        if (bash.durable && sudo.durable) {
            ShellDetectionCache.put(connectionInfo, bash.present, sudo.mode);
        }
        return false;
    }

    /**
     * Drops the cached detection for this endpoint when a response looks like the shell or sudo
     * setup was wrong: exit 126, exit 127, the timeout code, or diagnostic output. A null response
     * is ignored, and the log line appears only when an entry was actually removed.
     */
    @Override
    public void forgetDetectionIfStale(SshConnectionInfo connectionInfo, ExecuteResponse response) {

        if (response == null) {
            return;
        }

        int exitCode = response.getExitCode();
        boolean stale = exitCode == COMMAND_NOT_EXECUTABLE
                || exitCode == COMMAND_NOT_FOUND
                || exitCode == RemoteDeployConstants.EXIT_CODE_TIMEOUT_READ
                || pointsAtShellOrSudo(response.getResult());

        if (stale && ShellDetectionCache.remove(connectionInfo)) {
            if (logger != null) {
                logger.info(LangRemoteDeploy.get("service.ssh.detection.forgotten", connectionInfo.getHost(),
                        connectionInfo.getPort(), exitCode));
            }
        }
    }

    /**
     * @return {@code true} iff {@code output} contains a recognizable shell/sudo-invocation diagnostic
     *         (a leading {@code sudo: } line other than {@code sudo: unable to resolve host},
     *         a sudo password prompt, or a line ending in {@code bash: command not found} or
     *         {@code bash: not found}).
     */
    static boolean pointsAtShellOrSudo(@N String output) {

        // Null or empty output never counts as a shell or sudo diagnostic.
        if (output == null || output.isEmpty()) {
            return false;
        }

        // Lines are split on LF or CRLF and trimmed, and the first matching line decides; for
        // example "sudo: a terminal is required" gives true, while "sudo: unable to resolve host
        // x" alone gives false.
        for (String line : output.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith(SUDO_DIAGNOSTIC_PREFIX) && !trimmed.startsWith("sudo: unable to resolve host")) {
                return true;
            }
            if (trimmed.contains(SUDO_PASSWORD_PROMPT)) {
                return true;
            }
            if (trimmed.endsWith("bash: command not found") || trimmed.endsWith("bash: not found")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Outcome of the bash probe; durable marks an answer firm enough to be cached.
     */
    private static final class BashProbe {
        private final boolean present;
        private final boolean durable;

        BashProbe(boolean present, boolean durable) {
            this.present = present;
            this.durable = durable;
        }
    }

    /**
     * Outcome of the sudo probe; durable marks a mode firm enough to be cached.
     */
    private static final class SudoProbe {
        private final ExecuteRequest.SUDO_MODE mode;
        private final boolean durable;

        SudoProbe(ExecuteRequest.SUDO_MODE mode, boolean durable) {
            this.mode = mode;
            this.durable = durable;
        }
    }

    /**
     * Example traces: a timeout followed by exit 0 gives present and durable; exit 1, where which
     * found no bash, gives absent but durable; any other code, such as 127, gives absent and not
     * durable.
     */
    private BashProbe probeBash(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder) throws IOException, InterruptedException {

        int exitCode = runBashProbe(connectionInfo, builder);
        if (exitCode == RemoteDeployConstants.EXIT_CODE_TIMEOUT_READ) {
            // re-probe once on timeout; a second timeout gives a result that is not cached
            exitCode = runBashProbe(connectionInfo, builder);
            if (exitCode == RemoteDeployConstants.EXIT_CODE_TIMEOUT_READ) {
                if (logger != null) {
                    logger.info(LangRemoteDeploy.get("service.ssh.bash.probe.unknown", connectionInfo.getHost(), connectionInfo.getPort()));
                }
                return new BashProbe(false, false);
            }
        }
        return new BashProbe(exitCode == 0, exitCode == 0 || exitCode == 1);
    }

    /**
     * Exit 1 from sudo -n true is cached as USE_WITH_PASSWORD; exit 0 is cached only when sudo -k
     * -n true also exits 0, which shows the answer does not rest on credentials sudo had cached
     * from an earlier login.
     */
    private SudoProbe probeSudoMode(ExecuteRequest.Builder builder, boolean isAix) throws IOException, InterruptedException {

        int exitCode = runSudoProbe(builder, SUDO_N_TRUE_COMMAND);

        if (exitCode == SUDO_WITH_PASSWORD_EXIT_CODE) {
            return new SudoProbe(ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD, true);
        } else if (exitCode == SUDO_WITHOUT_PASSWORD_EXIT_CODE) {
            boolean durable = runSudoProbe(builder, SUDO_K_N_TRUE_COMMAND) == 0;
            return new SudoProbe(ExecuteRequest.SUDO_MODE.USE_NO_PASSWORD, durable);
        } else {
            // results of the legacy probe are never cached
            return new SudoProbe(detectLegacySudoMode(builder, isAix), false);
        }
    }

    /**
     * Runs a sudo probe outside any sudo wrapper and returns its raw exit code, which is the
     * timeout code when the probe does not finish in time.
     */
    private int runSudoProbe(ExecuteRequest.Builder builder, String command) throws IOException, InterruptedException {

        ExecuteRequest request = builder.reset()
                .setMaxExecTimeout(RemoteDeployConstants.MAX_COMMAND_EXECUTION_TIMEOUT)
                .setSudoMode(ExecuteRequest.SUDO_MODE.SKIP)
                .build(command);
        return execCmd(request).getExitCode();
    }

    private static String escapeSingleQuote(String input) {
        // Each single quote becomes '\'', which closes the quoted string, adds an escaped quote
        // and reopens it; for example it's becomes it'\''s inside the -c '...' wrapper.
        return input.replaceAll("\'", "\'\\\\\'\'");
    }

    /**
     * Exact, case-sensitive match against the server's remaining methods; a null list matches
     * nothing.
     */
    private boolean methodPossible(String methodName) {

        if (remainingMethods == null) {
            return false;
        }

        for (String remainingMethod : remainingMethods) {
            if (remainingMethod.compareTo(methodName) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Restores the interrupt flag and throws {@link InterruptedException} when {@code failure}'s cause
     * chain contains an {@code InterruptedException} or an {@code InterruptedIOException}.
     * SocketTimeoutException is excluded because it is a subclass of InterruptedIOException that
     * signals a genuine read timeout.
     */
    static void rethrowIfInterrupted(IOException failure) throws InterruptedException {
        // An identity set records visited causes, so a cyclic cause chain ends the walk instead of
        // looping forever.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable cause = failure;
        while (cause != null && seen.add(cause)) {
            boolean interrupted = cause instanceof InterruptedException
                    || (cause instanceof InterruptedIOException && !(cause instanceof SocketTimeoutException));
            if (interrupted) {
                // The interrupt flag is set again before throwing, and the original IOException
                // stays attached as a suppressed exception.
                Thread.currentThread().interrupt();
                InterruptedException cancelled = new InterruptedException(failure.getMessage());
                cancelled.addSuppressed(failure);
                throw cancelled;
            }
            cause = cause.getCause();
        }
    }
}
