/*
 * Handles the outcome of a device Wi-Fi network request. An available network is stored on the
 * WifiChannel, and the process is bound to it when bindProcess is set. Losing that same network
 * closes the device tunnel and clears the stored network and SSID.
 */
package app.device;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import io.flutter.plugin.common.MethodChannel;

/**
 * 设备 Wi-Fi 网络请求回调：连通后记录网络并按需绑定进程，结果只回调一次。
 */
public final class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final WifiChannel channel;
    public final boolean bindProcess;
    /**
     * Shared flag marking the Flutter result as answered, so only the first of onAvailable or
     * onUnavailable replies, because a Result may be answered at most once.
     */
    public final Ref.BooleanRef state;
    public final MethodChannel.Result callback;

    public WifiNetworkCallback(WifiChannel wifiChannel, boolean bindProcess, Ref.BooleanRef netState, MethodChannel.Result resultCallback) {
        this.channel = wifiChannel;
        this.bindProcess = bindProcess;
        this.state = netState;
        this.callback = resultCallback;
    }

    /** 网络上线 */
    @Override
    public final void onAvailable(Network network) {
        // The network is recorded on every onAvailable, even after the result has been answered,
        // so a reappearing network becomes the bound one again.
        this.channel.boundNetwork = network;
        if (this.bindProcess) {
            this.channel.connectivityManager.bindProcessToNetwork(network);
        }
        if (!state.element) {
            state.element = true;
            this.callback.success(MapsKt.mapOf(new Pair[]{
                    new Pair<>("success", Boolean.TRUE),
                    new Pair<>("message", "已连接")}));
        }
    }

    /** 网络断开 */
    @Override
    public final void onLost(Network network) {
        // Only loss of the recorded network matters, and losing any other network is ignored.
        if (Intrinsics.areEqual(this.channel.boundNetwork, network)) {
            Log.w("WifiChannel", "Device Wi-Fi network lost: " + network);
            this.channel.closeDeviceTunnel();
            this.channel.boundNetwork = null;
            this.channel.boundSsid = null;
        }
    }

    /** 网络不可用 */
    @Override
    public final void onUnavailable() {
        this.channel.boundSsid = null;
        if (!state.element) {
            state.element = true;
            this.callback.success(MapsKt.mapOf(new Pair[]{
                    new Pair<>("success", Boolean.FALSE),
                    new Pair<>("message", "用户取消或连接失败")}));
        }
    }
}
