package app.device;

import android.net.Network;
import android.util.Log;

import app.tasks.DispatchTask;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.text.StringsKt;

public final class PublicTunnel implements Closeable {
    public final Network network;
    public final String host;
    public final int remotePort;
    public final ConnectionRemover owner;
    public final ExecutorService executor;
    public final ServerSocket listenSocket;
    public final AtomicBoolean closed;
    /**
     * Read by close, which closes each of these two sockets if it is set.
     */
    public volatile Socket acceptedSocket;
    public volatile Socket connectedSocket;

    public static final InetAddress loopbackAddress;

    static {
        try {
            loopbackAddress = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public PublicTunnel(Network network, String host, int remotePort, ConnectionRemover owner) throws IOException {
        super();
        this.network = network;
        this.host = StringsKt.trim((CharSequence) host).toString();
        this.remotePort = remotePort;
        this.owner = owner;
        if (this.host.isEmpty()) throw new IllegalArgumentException("公网服务地址不能为空");
        if (remotePort < 1 || remotePort > 65535) throw new IllegalArgumentException("公网服务端口无效");
        this.executor = Executors.newCachedThreadPool();
        var serverSocket = new ServerSocket(0, 1, loopbackAddress);
        serverSocket.setSoTimeout(15000);
        this.listenSocket = serverSocket;
        this.closed = new AtomicBoolean(false);

        Log.i("InternetTcpTunnel", "Listening on 127.0.0.1:" + listenSocket.getLocalPort() + " for " + host + ":" + remotePort);
        executor.execute(new DispatchTask(20, this));
    }

    public final Socket connectToPublicHost() {
        try {
            // Resolves the name through this Network, so the answer matches the path the socket
            // will take.
            var inetAddresses = network.getAllByName(host);
            var inetList = new ArrayList();
            for (var address : inetAddresses) {
                if (!address.isAnyLocalAddress() &&
                    !address.isLoopbackAddress() &&
                    !address.isSiteLocalAddress() &&
                    !address.isLinkLocalAddress() &&
                    !address.isMulticastAddress()) {
                    inetList.add(address);
                }
            }
            if (inetList.isEmpty()) throw new SocketException("公网地址解析失败");
            var iterator = inetList.iterator();
            Exception lastError = null;
            while (iterator.hasNext()) {
                var address = (InetAddress) iterator.next();
                var socket = new Socket();
                try {
                    // Binding first routes the socket over this Network. Each attempt waits up to
                    // 8 seconds, and a failed socket is closed before the next address is tried.
                    network.bindSocket(socket);
                    socket.connect(new InetSocketAddress(address, remotePort), 8000);
                    return socket;
                } catch (Exception e) {
                    lastError = e;
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            if (lastError == null) lastError = new SocketException("无法连接公网服务");
            // The last failure is rethrown unchanged through sneakyThrow, so callers can receive a
            // checked IOException the method does not declare.
            throw lastError;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void close() {
        // Only the first caller runs the teardown, even when both pipe directions finish at the
        // same moment.
        if (!closed.compareAndSet(false, true)) return;
        Log.i("InternetTcpTunnel", "Closing public tunnel 127.0.0.1:" + listenSocket.getLocalPort() + " for " + host + ":" + remotePort);
        try {
            listenSocket.close();
        } catch (Exception ignored) {
        }
        try {
            Socket acceptedConn = acceptedSocket;
            if (acceptedConn != null) acceptedConn.close();
        } catch (Exception ignored) {
        }
        try {
            Socket connectedConn = connectedSocket;
            if (connectedConn != null) connectedConn.close();
        } catch (Exception ignored) {
        }
        executor.shutdownNow();
        // The owner is notified last, after all sockets are closed and the pool is stopped.
        owner.invoke(this);
    }

    public final void bridge(Socket inputSocket, Socket outputSocket) {
        // Starts at 2, one count per direction, so whichever copy finishes second closes the
        // tunnel.
        var counter = new AtomicInteger(2);
        executor.execute(new PipeTask(this, inputSocket, outputSocket, counter, 0));
        executor.execute(new PipeTask(this, outputSocket, inputSocket, counter, 1));
    }

    public static void pipe(Socket source, Socket destination) {
        try {
            var inputStream = source.getInputStream();
            var outputStream = destination.getOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            // Copies in 8 KB chunks until end of stream. Any I/O error simply ends the copy.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            destination.getOutputStream().flush();
        } catch (Exception ignored) {
        } finally {
            try {
                // Half-closes the destination so its peer sees end of stream while the opposite
                // direction keeps running.
                destination.shutdownOutput();
            } catch (Exception ignored) {
            }
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
