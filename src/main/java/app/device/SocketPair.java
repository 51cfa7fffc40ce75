/*
 * Holds an accepted local socket together with the socket opened toward the device, and closes
 * both of them together.
 */
package app.device;

import java.io.Closeable;
import java.net.Socket;

import kotlin.jvm.internal.Intrinsics;

/** 一条入站连接与对应的设备侧连接。 */
public final class SocketPair implements Closeable {

    public final Socket inbound;
    public final Socket outbound;

    public SocketPair(final Socket inSocket, final Socket outSocket) {
        Intrinsics.checkNotNullParameter(inSocket, "inbound");
        this.inbound = inSocket;
        this.outbound = outSocket;
    }

    @Override
    public final void close() {
        // Each close is tried separately and its exception is swallowed, so a failure on the
        // inbound socket still lets the outbound one close.
        try {
            this.inbound.close();
        } catch (Exception ignored) {
        }

        try {
            this.outbound.close();
        } catch (Exception ignored) {
        }

    }
}
