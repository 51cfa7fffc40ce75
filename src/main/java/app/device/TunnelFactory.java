package app.device;

import kotlin.jvm.functions.Function1;

/** 为设备服务地址创建 TCP 网关。 */
public final class TunnelFactory implements Function1 {

    public final Target target;
    public final DeviceTunnelManager networkState;

    public TunnelFactory(Target target, DeviceTunnelManager wifiProxyChannel) {
        this.target = target;
        this.networkState = wifiProxyChannel;
    }

    /**
     * Each call opens a new listening gateway for target, using the manager's current network and
     * executor. The argument is ignored.
     */
    @Override
    public final Object invoke(final Object o) {
        TcpGateway gateway = new TcpGateway(target, networkState.network, networkState.executor);
        return gateway;
    }
}
