/*
 * Copies one direction of a bridged connection from source to target. The task that brings the
 * shared remaining count to zero closes the owning PublicTunnel. PublicTunnel.bridge starts two of
 * these tasks with the sockets swapped and a count of 2.
 */
package app.device;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public final class PipeTask implements Runnable {
    public final int direction; // 0 = 正向, 1 = 反向
    public final PublicTunnel tunnel;
    public final Socket source;
    public final Socket target;
    /**
     * Shared by both directions of one bridge.
     */
    public final AtomicInteger remaining;

    public PipeTask(PublicTunnel tunnel, Socket source, Socket target, AtomicInteger remaining, int direction) {
        this.direction = direction;
        this.tunnel = tunnel;
        this.source = source;
        this.target = target;
        this.remaining = remaining;
    }

    @Override
    public final void run() {
        if (direction == 0) {
            PublicTunnel.pipe(source, target);
            if (remaining.decrementAndGet() == 0) {
                tunnel.close();
            }
        } else {
            PublicTunnel.pipe(source, target);
            if (remaining.decrementAndGet() == 0) {
                tunnel.close();
            }
        }
    }
}
