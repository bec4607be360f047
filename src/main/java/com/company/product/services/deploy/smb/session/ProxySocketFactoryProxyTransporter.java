package com.company.product.services.deploy.smb.session;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

/**
 * Sockets tunnelled through the transporter proxy with HTTP CONNECT, the protocol the SSH path
 * uses through HTTPProxyData. Each socket connects to the proxy (connect timeout from the
 * constructor), asks it for a tunnel to the target host and port, and is handed out once the proxy
 * answers 2xx; it then has the constructor's read timeout as SO_TIMEOUT. The target name is
 * resolved by the proxy, not here.
 * <p>
 * Failures are IOExceptions whose message starts with {@link #PROXY_REFUSED} (followed by the
 * proxy's status line) or {@link #PROXY_UNREACHABLE} (followed by "host:port"), so callers can tell
 * a proxy failure from a failure of the target.
 */
public class ProxySocketFactoryProxyTransporter extends SocketFactory {

    public static final String PROXY_REFUSED = "HTTP proxy refused the connection: ";
    public static final String PROXY_UNREACHABLE = "Cannot connect to HTTP proxy ";

    /**
     * Longest status or header line accepted from the proxy.
     */
    private static final int MAX_LINE_LENGTH = 8192;

    private final TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    /**
     * A timeout of 0 means none.
     */
    public ProxySocketFactoryProxyTransporter(TransporterHostProxyInfoDto transporterHostProxyInfoDto,
                                              int connectTimeoutMs, int readTimeoutMs) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    /**
     * An unconnected socket: its connect(endpoint[, timeout]) connects to the proxy and opens the
     * tunnel to endpoint.
     */
    @Override
    public Socket createSocket() {
        return new ProxyTunnelSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return connect(createSocket(), InetSocketAddress.createUnresolved(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = createSocket();
        bind(socket, localHost, localPort);
        return connect(socket, InetSocketAddress.createUnresolved(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return connect(createSocket(), new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        Socket socket = createSocket();
        bind(socket, localAddress, localPort);
        return connect(socket, new InetSocketAddress(address, port));
    }

    private static void bind(Socket socket, InetAddress localAddress, int localPort) throws IOException {
        try {
            socket.bind(new InetSocketAddress(localAddress, localPort));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    private Socket connect(Socket socket, InetSocketAddress target) throws IOException {
        socket.connect(target, connectTimeoutMs);
        return socket;
    }

    /**
     * The "host:port" of a CONNECT request; IPv6 literals are bracketed.
     */
    private static String authority(InetSocketAddress target) {
        String host = target.getHostString();
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return host + ":" + target.getPort();
    }

    /**
     * Reads one CRLF- (or LF-) terminated line byte by byte, so nothing after the proxy's answer is
     * consumed from the tunnel. Null at end of stream before any byte.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (;;) {
            int b = in.read();
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (b == '\n') {
                String text = line.toString(StandardCharsets.ISO_8859_1);
                return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            }
            if (line.size() >= MAX_LINE_LENGTH) {
                throw new IOException(PROXY_REFUSED + "answer line longer than " + MAX_LINE_LENGTH + " bytes");
            }
            line.write(b);
        }
    }

    private static boolean isSuccess(String statusLine) {
        // "HTTP/1.x 2xx reason"
        String[] parts = statusLine.trim().split("\\s+", 3);
        return parts.length >= 2 && parts[0].startsWith("HTTP/") && parts[1].length() == 3 && parts[1].charAt(0) == '2';
    }

    /**
     * Connecting goes to the proxy; the endpoint given to connect is the tunnel's target.
     */
    private final class ProxyTunnelSocket extends Socket {

        @Override
        public void connect(SocketAddress endpoint) throws IOException {
            connect(endpoint, connectTimeoutMs);
        }

        /**
         * timeout bounds the proxy connection and the CONNECT exchange; 0 falls back to the
         * factory's connect timeout.
         */
        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            if (!(endpoint instanceof InetSocketAddress)) {
                throw new IllegalArgumentException("Unsupported address type: " + endpoint);
            }
            InetSocketAddress target = (InetSocketAddress) endpoint;
            int effectiveTimeout = timeout > 0 ? timeout : connectTimeoutMs;
            String proxyHost = transporterHostProxyInfoDto.getProxyHost();
            int proxyPort = transporterHostProxyInfoDto.getProxyPort();
            try {
                super.connect(new InetSocketAddress(proxyHost, proxyPort), effectiveTimeout);
            } catch (IOException | IllegalArgumentException e) {
                close();
                throw new IOException(PROXY_UNREACHABLE + proxyHost + ":" + proxyPort + ": " + e, e);
            }
            try {
                setSoTimeout(effectiveTimeout);
                openTunnel(target);
                setSoTimeout(readTimeoutMs);
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        private void openTunnel(InetSocketAddress target) throws IOException {
            String authority = authority(target);
            OutputStream out = getOutputStream();
            out.write(("CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            InputStream in = getInputStream();
            String statusLine = readLine(in);
            if (statusLine == null) {
                throw new IOException(PROXY_REFUSED + "no answer to CONNECT " + authority);
            }
            // The headers are read up to the blank line that ends them, whatever the status.
            String header;
            do {
                header = readLine(in);
            } while (header != null && !header.isEmpty());
            if (!isSuccess(statusLine)) {
                throw new IOException(PROXY_REFUSED + statusLine);
            }
            if (header == null) {
                throw new IOException(PROXY_REFUSED + "connection closed after " + statusLine);
            }
        }
    }
}
