/*
 * Runs a local TCP relay for one device service. The constructor binds a server socket on a free
 * port of DeviceTunnelManager.loopbackAddress and starts a DispatchTask for this gateway on the
 * executor. openDeviceSocket resolves the target host through the device Network and connects over
 * that network. pipe copies one socket's bytes into another, and each proxied SocketPair stays in
 * the concurrent connections set. close shuts the listener and then every tracked pair; once the
 * volatile closed flag is set, later calls do nothing.
 */
package app.device;

import android.net.Network;
import android.util.Log;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import app.tasks.DispatchTask;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;

/** 一个设备服务的 TCP 网关：在本地端口监听，并经设备网络连接目标地址。 */
public final class TcpGateway implements Closeable {

    public volatile boolean closed;
    public final Target target;
    public final Network network;
    public final ExecutorService executor;
    public final ServerSocket serverSocket;
    /**
     * Thread-safe set of open pairs: pump tasks remove their own pair when both directions finish,
     * and close drains whatever remains.
     */
    public final ConcurrentHashMap.KeySetView connections;

    public TcpGateway(Target target, Network network, ExecutorService executor) {
        try {
            Intrinsics.checkNotNullParameter(executor, "executor");
            this.target = target;
            this.network = network;
            this.executor = executor;
            // Port 0 makes the system choose a free port, which getLocalPort reads back; up to 16
            // pending connections can queue.
            this.serverSocket = new ServerSocket(0, 16, DeviceTunnelManager.loopbackAddress);
            this.connections = ConcurrentHashMap.newKeySet();
            Log.i("DeviceTcpGateway", "Listening on 127.0.0.1:" + this.serverSocket.getLocalPort() + " for " + target.host + ':' + target.port);
            executor.execute(new DispatchTask(19, this));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void pipe(Socket from, Socket to) {
        try {
            InputStream input = from.getInputStream();
            Intrinsics.checkNotNullExpressionValue(input, "getInputStream(...)");
            OutputStream output = to.getOutputStream();
            Intrinsics.checkNotNullExpressionValue(output, "getOutputStream(...)");
            // copyTo reads until end of stream through a 64 KiB buffer, and an error such as a
            // reset peer silently ends the copy.
            ByteStreamsKt.copyTo(input, output, 65536);
            to.getOutputStream().flush();
        } catch (Exception ignored) {
        } finally {
            try {
                // Shutting down only the output half signals end of stream to the peer while the
                // reverse direction keeps flowing; the pair closes fully later.
                to.shutdownOutput();
            } catch (Exception ignored) {
            }

        }

    }

    /** 依次尝试目标主机解析出的私有网络地址，返回第一个连上的设备连接。 */
    public final Socket openDeviceSocket() {
        try {
            InetAddress[] allByName = this.network.getAllByName(this.target.host);
            Intrinsics.checkNotNullExpressionValue(allByName, "getAllByName(...)");
            ArrayList candidates = new ArrayList<>();

            for (InetAddress address : allByName) {
                if (!address.isLoopbackAddress() && (address.isSiteLocalAddress() || address.isLinkLocalAddress())) {
                    candidates.add(address);
                }
            }

            if (candidates.isEmpty()) {
                throw new SocketException("设备地址未解析到私有网络");
            }

            Exception lastError = null;
            Iterator iterator = candidates.iterator();

            while (iterator.hasNext()) {
                InetAddress address = (InetAddress) iterator.next();
                Socket socket = new Socket();

                try {
                    // Binding the socket to the device network routes the connection over that
                    // network instead of the default one, and each attempt has 5 seconds to
                    // connect.
                    this.network.bindSocket(socket);
                    socket.connect(new InetSocketAddress(address, this.target.port), 5000);
                    return socket;
                } catch (Exception e) {
                    lastError = e;
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // The candidate list is non-empty here, so reaching this line means every attempt
            // failed, and the last attempt's exception is thrown.
            throw lastError == null ? new SocketException("无法连接设备") : lastError;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void close() {
        if (!this.closed) {
            this.closed = true;
            Log.i("DeviceTcpGateway", "Closing tunnel 127.0.0.1:" + this.serverSocket.getLocalPort() + " for " + this.target.host + ':' + this.target.port);

            try {
                this.serverSocket.close();
            } catch (Exception ignored) {
            }
            Iterator iterator = this.connections.iterator();

            while (iterator.hasNext()) {
                SocketPair pair = (SocketPair) iterator.next();
                pair.close();
            }

            this.connections.clear();
        }
    }

    /** 原样抛出异常，而不要求调用方声明受检异常。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
