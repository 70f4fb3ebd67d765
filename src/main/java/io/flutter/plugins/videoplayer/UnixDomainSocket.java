/*
 * Presents an Android LocalSocket, connected to a filesystem-namespace path, as a java.net.Socket,
 * so socket-based code can talk over a Unix domain socket. The connection is made in the
 * constructor. After that, only the stream getters and close do real work. connect is ignored, and
 * bind and the address and port getters throw.
 */
package io.flutter.plugins.videoplayer;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A {@link Socket} which communicates through unix domain socket.
 */
public final class UnixDomainSocket extends Socket {
    public final LocalSocket localSocket;

    public UnixDomainSocket(String address) {
        localSocket = new LocalSocket();
        // On failure the half-made LocalSocket is closed and the error resurfaces as an unchecked
        // RuntimeException, since the constructor declares no IOException.
        try {
            localSocket.connect(new LocalSocketAddress(address, LocalSocketAddress.Namespace.FILESYSTEM));
        } catch (Exception e) {
            close();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void bind(SocketAddress sockaddr) throws SocketException {
        throw new SocketException("Unix Socket does not support binding");
    }

    @Override
    public void close() {
        try {
            localSocket.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * The endpoint and timeout are ignored, because the socket is already connected to its path.
     */
    @Override
    public void connect(SocketAddress endpoint, int timeout) {
        // no-op
    }

    @Override
    public InetAddress getInetAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return localSocket.getInputStream();
    }

    @Override
    public InetAddress getLocalAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLocalPort() {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return localSocket.getOutputStream();
    }

    @Override
    public int getPort() {
        throw new UnsupportedOperationException();
    }
}
