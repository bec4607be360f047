/*
 * Opens an authenticated SMB connection to one host and hands out disk and pipe shares from it.
 * create() builds the client config, optionally with a proxy socket factory, then connects and
 * authenticates. It turns connect errors into timeout, protocol or generic SmbExceptions, and it
 * releases the connection and client when session setup fails. The wrapper owns the session,
 * connection and client until close(), which shuts down the connection and then the client,
 * logging failures instead of throwing them.
 */
package com.company.product.services.deploy.smb.session;

import com.company.product.services.core.annotations.N;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.exception.SmbAuthenticationException;
import com.company.product.services.deploy.smb.exception.SmbException;
import com.company.product.services.deploy.smb.exception.SmbNotSupportedException;
import com.company.product.services.deploy.smb.exception.SmbTimeoutException;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.hierynomus.mssmb.SMB1NotSupportedException;
import com.hierynomus.security.bc.BCSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.PipeShare;
import com.hierynomus.smbj.share.Share;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmbSessionWrapper implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger("System.err");

    private static final String CONNECTION_CLOSE_FAILED_KEY = "service.deploy.smbj.connection.close.failed";
    private static final String CLIENT_CLOSE_FAILED_KEY = "service.deploy.smbj.client.close.failed";

    private static final String PIPE_SHARE_NAME = "IPC$";
    private static final String DISK_SHARE_NAME = "C$";
    /**
     * This method is never called here. Its name is searched for in the stack trace text of a
     * connect failure, and a match classifies the failure as SmbNotSupportedException.
     */
    private static final String SMB2_ONLY_NEGOTIATE_METHOD = "smb2OnlyNegotiate";
    private static final int CODE_POINT_AT_SIGN = '@';
    private static final int CODE_POINT_BACKSLASH = '\\';
    private static final int CODE_POINT_DOLLAR_SIGN = '$';

    private static final String DOLLAR_SIGN = "$";

    /**
     * Both values are in milliseconds and go to the proxy socket factory; the write timeout also
     * replaces the SMB timeout when a proxy is used.
     */
    private static final int PROXY_TIMEOUT = 1_000 * 120; //120 secs
    private static final int PROXY_WRITE_TIMEOUT = 1_000 * 60 * 10; //600 secs

    private static final int SMB_PORT = 445;

    /**
     * In seconds; it stays in effect only when no proxy is set.
     */
    public static final int SMB_TIMEOUT = 300;

    /**
     * close() sets the session, connection and client to null once each is released, so a second
     * close skips them.
     */
    private Session smbSession;

    private Connection connection;

    private SMBClient client;

    private final HostInfo hostInfo;

    private SmbSessionWrapper(Session smbSession,
                              Connection connection,
                              SMBClient client,
                              HostInfo hostInfo) {
        this.smbSession = smbSession;
        this.connection = connection;
        this.client = client;
        this.hostInfo = hostInfo;
    }

    /**
     * Connects to the host in hostInfo and authenticates. Once connected, any failure while
     * setting up the session closes the connection and the client before it is rethrown, as it is
     * when already an SmbException (such as SmbAuthenticationException), else as an SmbException.
     */
    public static SmbSessionWrapper create(HostInfo hostInfo) throws SmbException {
        assertValidParameters(hostInfo);

        TransporterHostProxyInfoDto transporterHostProxyInfoDto = hostInfo.getTransporterHostProxyInfoDto();

        // Data encryption and multi-protocol negotiation are requested for every connection, and
        // the BouncyCastle provider supplies the cryptography.
        SmbConfig.Builder builder = SmbConfig.builder()
                .withTimeout(SMB_TIMEOUT, TimeUnit.SECONDS)
                .withEncryptData(true)
                .withMultiProtocolNegotiate(true)
                .withSecurityProvider(new BCSecurityProvider());
        if (!Objects.isNull(transporterHostProxyInfoDto)) {
            builder.withSocketFactory(new ProxySocketFactoryProxyTransporter(transporterHostProxyInfoDto, PROXY_TIMEOUT, PROXY_WRITE_TIMEOUT));
            // This call comes after the first withTimeout, so with a proxy the SMB timeout becomes
            // 600,000 ms instead of 300 s.
            builder.withTimeout(PROXY_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        SmbConfig config = builder.build();

        SMBClient client = new SMBClient(config);
        Connection connection;
        try {
            connection = client.connect(hostInfo.getHost());
        } catch (IOException e) {
            // The checks go from most to least specific. A socket timeout comes first, then an
            // SMB2 negotiation failure, then, only when a proxy is configured, a proxy
            // TimeoutException as cause; any other IOException is wrapped as it is.
            if (e instanceof SocketTimeoutException) {
                throw new SmbTimeoutException(hostInfo.getHost(), e);
            }

            if (isSmb2NotSupported(e)) {
                throw new SmbNotSupportedException(hostInfo.getHost(), e);
            }

            if (Objects.nonNull(transporterHostProxyInfoDto)) {
                TimeoutException timeoutException = createTimeoutException(hostInfo, transporterHostProxyInfoDto, e);
                throw new SmbException(hostInfo.getHost(), timeoutException);
            }

            throw new SmbException(hostInfo.getHost(), e);
        }

        // chiudiamo connection e client se in qualunque punto fallisce il setup
        // della sessione (es. autenticazione rifiutata)
        try {
            Session smbSession;
            try {
                smbSession = createSmbSession(hostInfo.getUsername(), hostInfo.getPassword(), connection);
            } catch (Exception e) {
                throw new SmbAuthenticationException(hostInfo.getHost(), e);
            }

            if (smbSession == null) {
                throw new SmbAuthenticationException(hostInfo.getHost(), LangRemoteDeploy.get("service.deploy.smbj.null.session"));
            }

            return new SmbSessionWrapper(smbSession, connection, client, hostInfo);
        } catch (Throwable t) {
            if (connection != null) {
                try {
                    connection.close(true);
                } catch (Exception e) {
                    logger.warn(LangRemoteDeploy.get(CONNECTION_CLOSE_FAILED_KEY, hostInfo.getHost()), e);
                }
            }

            try {
                client.close();
            } catch (Exception e) {
                logger.warn(LangRemoteDeploy.get(CLIENT_CLOSE_FAILED_KEY, hostInfo.getHost()), e);
            }

            // An Error or any other non-SmbException is wrapped using its own message.
            throw t instanceof SmbException ? (SmbException) t : new SmbException(t.getMessage(), t);
        }
    }

    /**
     * Builds the proxy-aware cause for create(). The message names the host, the port (445 when
     * hostInfo has none) and the proxy as host:port. The cause is the IOException's own cause, not
     * the IOException itself.
     */
    private static TimeoutException createTimeoutException(HostInfo hostInfo, TransporterHostProxyInfoDto transporterHostProxyInfoDto, IOException e) {
        TimeoutException timeoutException = new TimeoutException(
                LangRemoteDeploy.get("service.ssh.conn.failed.proxy.timeout", hostInfo.getHost(),
                        Objects.isNull(hostInfo.getPort()) ? SMB_PORT : hostInfo.getPort(),
                        transporterHostProxyInfoDto.getProxyHost() + ":" + transporterHostProxyInfoDto.getProxyPort()),
                e.getCause(),
                hostInfo.getHost(),
                Objects.isNull(hostInfo.getPort()) ? SMB_PORT : hostInfo.getPort());

        timeoutException.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);
        // Marks the timeout as a proxy error when the IOException message contains any entry of
        // Utils.PROXY_CONNECTION_SOCKET_ERRORS.
        timeoutException.setProxyError(Utils.PROXY_CONNECTION_SOCKET_ERRORS.stream().anyMatch(item -> e.getMessage().contains(item)));
        return timeoutException;
    }

    private static void assertValidParameters(@N HostInfo hostInfo) {
        if (hostInfo == null) {
            throw new IllegalArgumentException("hostInfo is null");
        }

        if (hostInfo.getHost() == null) {
            throw new IllegalArgumentException("hostInfo.host is null");
        }
    }

    private static Session createSmbSession(String user, String password, Connection connection) {
        String username;
        String domain;
        if (user == null) {
            domain = "";
            username = null;
        } else {
            int ci = user.indexOf(CODE_POINT_AT_SIGN);
            if (ci > 0) {
                domain = user.substring(ci + 1);
                username = user.substring(0, ci);
            } else {
                ci = user.indexOf(CODE_POINT_BACKSLASH);
                if (ci > 0) {
                    domain = user.substring(0, ci);
                    username = user.substring(ci + 1);
                } else {
                    domain = "";
                    username = user;
                }
            }
        }
        //Authenticating to the server
        AuthenticationContext ac = new AuthenticationContext(username,
                password == null ? new char[0] : password.toCharArray(),
                domain);
        // create() turns any failure here into SmbAuthenticationException, and it also rejects a
        // null session.
        return connection.authenticate(ac);
    }

    /**
     * Every Throwable comes out wrapped in a new SmbException. This includes the not-connected
     * SmbException from connectToShare and a ClassCastException when the share is not a disk
     * share.
     */
    public DiskShare connectDiskShare() throws SmbException {
        try {
            return (DiskShare) connectToShare(DISK_SHARE_NAME);
        } catch (Throwable t) {
            throw new SmbException(t);
        }
    }

    public DiskShare connectDiskShare(String driveLetter) throws SmbException {
        try {
            // The letter is used as given, so "D" maps to the share D$.
            String diskShareName = driveLetter + DOLLAR_SIGN;
            return (DiskShare) connectToShare(diskShareName);
        } catch (Throwable t) {
            throw new SmbException(t);
        }
    }

    /**
     * Connects the IPC$ share and wraps failures the same way as connectDiskShare.
     */
    public PipeShare connectPipeShare() throws SmbException {
        try {
            return (PipeShare) connectToShare(PIPE_SHARE_NAME);
        } catch (Throwable t) {
            throw new SmbException(t);
        }
    }

    /**
     * After close() the session is null, so this throws, and each public connect method wraps that
     * failure in SmbException.
     */
    private Share connectToShare(String shareName) throws SmbException {
        Share smbShare = smbSession
                .connectShare(shareName);
        // A share returned unconnected is rejected with an SmbException that names the host.
        if (!smbShare.isConnected()) {
            throw new SmbException(LangRemoteDeploy.get("service.deploy.smbj.not.connected", hostInfo.getHost()));
        }

        return smbShare;
    }

    static boolean isSmb2NotSupported(Throwable throwable) {
        // True for SMB1NotSupportedException, or for any throwable whose printed stack trace,
        // causes included, mentions the negotiate method name.
        return throwable instanceof SMB1NotSupportedException || ExceptionUtils.getStackTrace(throwable).contains(SMB2_ONLY_NEGOTIATE_METHOD);
    }

    /**
     * Closes the connection forcibly, then the client. Each step runs even if the other fails and
     * only logs its failure. A field is set to null only after its own close succeeds, so calling
     * close() again retries whatever failed.
     */
    @Override
    public void close() {
        if (connection != null) {
            try {
                connection.close(true);
                connection = null;
                smbSession = null;
            } catch (Throwable t) {
                logger.warn(LangRemoteDeploy.get(CONNECTION_CLOSE_FAILED_KEY, this.hostInfo.getHost()), t);
            }
        }

        if (client != null) {
            try {
                client.close();
                client = null;
            } catch (Throwable t) {
                logger.warn(LangRemoteDeploy.get(CLIENT_CLOSE_FAILED_KEY, this.hostInfo.getHost()), t);
            }
        }
    }

}
