/*
 * Copies one direction of a proxied TCP connection: direction 0 pipes the inbound socket into the
 * outbound one, and any other value pipes the reverse. The AtomicInteger is shared by the tasks on
 * one pair, and the task whose decrement reaches zero removes the pair from the gateway's
 * connection set and closes both sockets.
 */
package app.device;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 单方向的数据泵：direction 为 0 时从入站连接读、向设备连接写，否则反向；
 * 两个方向都结束后移除并关闭连接对。
 */
public final class PumpTask implements Runnable {

    public final int direction;
    public final TcpGateway gateway;
    public final SocketPair pair;
    public final AtomicInteger remaining;

    public PumpTask(TcpGateway gateway, SocketPair pair, AtomicInteger remaining, int direction) {
        this.direction = direction;
        this.gateway = gateway;
        this.pair = pair;
        this.remaining = remaining;
    }

    @Override
    public final void run() {
        switch (direction) {
            case 0:
                TcpGateway.pipe(this.pair.inbound, this.pair.outbound);
                // decrementAndGet is atomic, so exactly one task sees zero and the pair is removed
                // and closed once.
                if (this.remaining.decrementAndGet() == 0) {
                    this.gateway.connections.remove(pair);
                    this.pair.close();
                }
                return;
            default:
                TcpGateway.pipe(this.pair.outbound, this.pair.inbound);
                if (this.remaining.decrementAndGet() == 0) {
                    this.gateway.connections.remove(pair);
                    this.pair.close();
                }
                return;
        }
    }
}
