/*
 * Produces sockets that connect to the Unix domain socket file held in unixSocketFile. When that
 * field is still null, the first createSocket() call fills it with libp2p.sock inside the app's
 * private "flutter" directory. All four overloads start from that no-argument call, so host and
 * port arguments never choose the endpoint. The helper methods recognise marked P2P URLs and split
 * them into a localhost URL and the original host, in the same way OkHttpP2PDataSource rewrites
 * its requests.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * A {@link javax.net.SocketFactory} which creates sockets over unix domain sockets.
 */
public class UnixSocketFactory extends SocketFactory {
    public final Context context;

    public File unixSocketFile;


    @Override
    public Socket createSocket() {
        if (unixSocketFile == null) {
            // getDir creates the directory if it is absent. The socket file is not created here;
            // it must already be listening when UnixDomainSocket connects.
            File dir = context.getDir("flutter", Context.MODE_PRIVATE);
            unixSocketFile = new File(dir, "libp2p.sock");
        }

        String socketPath = unixSocketFile.getPath();
        return new UnixDomainSocket(socketPath);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = createSocket();
        // connect is a no-op on UnixDomainSocket, so the host and port are discarded.
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = createSocket();
        // bind on UnixDomainSocket throws SocketException, so this overload ends in that
        // exception.
        socket.bind(new InetSocketAddress(localHost, localPort));
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = createSocket();
        // As in the String overload, connect does nothing here.
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = createSocket();
        // Like the String local-address overload, this ends in the SocketException thrown by bind.
        socket.bind(new InetSocketAddress(localAddress, localPort));
        return socket;
    }

    public UnixSocketFactory(Context context) {
        this.context = context;
    }

    /** P2P URLs carry the "yolep2p" marker. */
    public boolean isP2pUrl(String url) {
        return url.contains("yolep2p");
    }

    /** http://localhost plus the P2P URL's path and query; the URL as given if it cannot be parsed. */
    public String convertP2pUrlToHttpUrl(String url) {
        try {
            java.net.URI fullUri = new java.net.URI(url);
            return "http://localhost" + (fullUri.getPath() != null ? fullUri.getPath() : "")
                    + (fullUri.getQuery() != null ? "?" + fullUri.getQuery() : "");
        } catch (Exception e) {
            return url;
        }
    }

    /** The P2P URL's host, or null if it has none or cannot be parsed. */
    public String getOriginalHost(String url) {
        try {
            return new java.net.URI(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }
}
