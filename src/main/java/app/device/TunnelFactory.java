/*
 * Kotlin one-argument function that ignores its argument and builds a new TcpGateway for its fixed
 * Target from the manager's Network and executor.
 */
package app.device;

import kotlin.jvm.functions.Function1;

/** 为设备服务地址创建 TCP 网关。 */
public final class TunnelFactory implements Function1 {

    public final Target target;
    public final DeviceTunnelManager manager;

    public TunnelFactory(Target target, DeviceTunnelManager manager) {
        this.target = target;
        this.manager = manager;
    }

    @Override
    public final Object invoke(final Object o) {
        return new TcpGateway(target, manager.network, manager.executor);
    }
}
