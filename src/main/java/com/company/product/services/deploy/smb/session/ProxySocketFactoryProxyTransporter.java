package com.company.product.services.deploy.smb.session;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Sockets tunnelled through the transporter proxy with HTTP CONNECT, the protocol the SSH path
 * uses through HTTPProxyData. Each socket is the JDK's HTTP proxy socket, which opens the tunnel to
 * the target host and port when it connects (connect timeout from the constructor); it has the
 * constructor's read timeout as SO_TIMEOUT. The target name is resolved by the proxy, not here.
 * <p>
 * A proxy that is down fails the connect with the JDK's ConnectException ("Connection refused");
 * one that refuses the CONNECT with an IOException whose message starts "Unable to tunnel through
 * proxy".
 */
public class ProxySocketFactoryProxyTransporter extends SocketFactory {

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
    public Socket createSocket() throws IOException {
        Socket socket = new Socket(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                transporterHostProxyInfoDto.getProxyHost(), transporterHostProxyInfoDto.getProxyPort())));
        socket.setSoTimeout(readTimeoutMs);
        return socket;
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
}
