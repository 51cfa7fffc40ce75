/*
 * Kotlin one-argument function that removes the PublicTunnel it is given from its WifiChannel's
 * internetTunnels set; it returns Unit, so only the removal matters.
 */
package app.device;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** 从 WifiChannel 的隧道集合中移除一条隧道。 */
public final class ConnectionRemover implements Function1 {

    public final WifiChannel channel;

    public ConnectionRemover(WifiChannel wifiProxyChannel) {
        this.channel = wifiProxyChannel;
    }

    @Override
    public final Object invoke(final Object o) {
        PublicTunnel tunnel = (PublicTunnel) o;
        this.channel.internetTunnels.remove(tunnel);
        return Unit.INSTANCE;
    }
}
