/*
 * Maps each of the four network events it overrides (available, lost, capabilities changed and
 * link properties changed) to the same WifiChannel.postDelayedRefresh call on its channel. The
 * Network and detail arguments are never read, so an event on any network this callback is
 * registered for triggers the same refresh.
 */
package app.device;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

/** 网络状态变化时通知 WifiChannel 刷新。 */
public final class NetworkRefreshCallback extends ConnectivityManager.NetworkCallback {

    public final WifiChannel channel;

    public NetworkRefreshCallback(WifiChannel wifiChannelManager) {
        this.channel = wifiChannelManager;
    }

    /** 网络上线 */
    @Override
    public final void onAvailable(Network network) {
        WifiChannel.postDelayedRefresh(this.channel);
    }

    /** 网络能力变化 */
    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        WifiChannel.postDelayedRefresh(this.channel);
    }

    /** 链接属性变化 */
    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        WifiChannel.postDelayedRefresh(this.channel);
    }

    /** 网络断开 */
    @Override
    public final void onLost(Network network) {
        WifiChannel.postDelayedRefresh(this.channel);
    }
}
