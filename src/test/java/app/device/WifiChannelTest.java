/*
 * Robolectric tests for the Wi-Fi method channel and its state event stream, also used as a helper
 * by DeviceTunnelTest. Each test builds a MainActivity, speaks to its engine through a DartSide
 * and shapes the fake ConnectivityManager. Networks come from Host, and the registered
 * NetworkCallback is fired by hand to play the system. callThen queues a system action on the main
 * looper before invoking, so the action runs while the channel's answer is still pending.
 */
package app.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.recvio.reclink.MainActivity;

import example.DartSide;
import example.Host;

import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiChannelTest {
    static final String CH = "reclink/wifi";
    /**
     * Granting all three lets the app read the hotspot name and request a hotspot.
     */
    static final String[] PERMS = {"android.permission.NEARBY_WIFI_DEVICES",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    static final String HINT = "需要“附近的设备”和位置权限才能读取记录仪热点名称";
    MainActivity activity;
    DartSide dart;
    ConnectivityManager cm;
    ShadowConnectivityManager net;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine().messenger);
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        net = shadowOf(cm);
        // Clearing all networks leaves only the networks a test adds through Host.
        net.clearAllNetworks();
    }

    /**
     * Fails the test on any error reply and returns the reply's result map.
     */
    Map<?, ?> call(String method, Object args) {
        DartSide.Reply reply = dart.invoke(CH, method, args);
        assertTrue(reply.toString(), reply.success);
        return (Map<?, ?>) reply.result;
    }

    /** Invokes method; while its answer is pending, the system acts. */
    Map<?, ?> callThen(String method, Object args, Runnable system) {
        // The post only queues the action; it runs when invoke lets the main looper work, after
        // the method has started waiting.
        new Handler(Looper.getMainLooper()).post(system);
        return call(method, args);
    }

    ConnectivityManager.NetworkCallback onlyCallback() {
        // Fails unless exactly one callback is registered, so a test can't fire the wrong one.
        assertEquals(1, net.getNetworkCallbacks().size());
        return net.getNetworkCallbacks().iterator().next();
    }

    @Test
    public void currentWifiStateTellsWhyTheNameIsMissing() {
        assertEquals(false, call("currentWifiState", null).get("connected"));
        Host.wifi("Cam_01");
        assertEquals(Map.of("success", true, "connected", true, "ssid", "Cam_01", "ssidReadable", true,
                "message", ""), call("currentWifiState", null));
        // The placeholder name isn't readable; without the permissions the message is the
        // permission hint.
        Host.wifi("<unknown ssid>");
        Map<?, ?> state = call("currentWifiState", null);
        assertEquals(false, state.get("ssidReadable"));
        assertEquals(HINT, state.get("message"));
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        // With permissions granted, the same unreadable name gives a different message, since
        // permission is no longer the cause.
        assertEquals("系统未提供当前 Wi-Fi 名称", call("currentWifiState", null).get("message"));
    }

    @Test
    public void currentSsidIsCleanedAndFallsBackToWifiManager() {
        Host.wifi("Cam_01");
        assertEquals("Cam_01", dart.invoke(CH, "currentSsid", null).result);
        Host.wifi("<unknown ssid>");
        // The placeholder is reported as no name (null), not passed through.
        assertNull(dart.invoke(CH, "currentSsid", null).result);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Cam_02");
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // When the connectivity side gives no readable name, the WifiManager connection info is
        // used.
        assertEquals("Cam_02", dart.invoke(CH, "currentSsid", null).result);
    }

    @Test
    public void bindCurrentWifiBindsTheProcessAndDisconnectUndoesIt() {
        // With no Wi-Fi there is nothing to bind, so the call reports a message.
        assertEquals("手机当前未连接 Wi-Fi", call("bindCurrentWifi", null).get("message"));
        Network network = Host.wifi("Cam_01");
        assertEquals(true, call("bindCurrentWifi", null).get("success"));
        assertEquals(network, cm.getBoundNetworkForProcess());
        call("disconnect", null);
        assertNull(cm.getBoundNetworkForProcess());
    }

    @Test
    public void connectRequestsTheHotspotAndAnswersOnce() {
        Map<String, String> args = Map.of("ssid", "Cam_01", "password", "12345678");
        // Without the permissions connect stops at the hint message.
        assertEquals(HINT, call("connect", args).get("message"));
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        // A connect without an ssid is a channel error, not a result map.
        assertEquals("error", dart.invoke(CH, "connect", Map.of("password", "x")).errorCode);
        // The network has no name of its own, so the later name has to come from the requested
        // ssid.
        Network network = Host.wifi(null);
        // A reconnect must not answer again (the messenger throws on a second reply).
        Map<?, ?> result = callThen("connect", args, () -> {
            // The second onAvailable plays a reconnect; only the first may answer.
            onlyCallback().onAvailable(network);
            onlyCallback().onAvailable(network);
        });
        assertEquals(Map.of("success", true, "message", "已连接"), result);
        assertEquals(network, cm.getBoundNetworkForProcess());
        // The name reported after connecting is the ssid that was requested.
        assertEquals("Cam_01", dart.invoke(CH, "currentSsid", null).result);
        // A hotspot that can't be found leaves the still-bound network's name.
        result = callThen("connect", Map.of("ssid", "Cam_02"), () -> onlyCallback().onUnavailable());
        // An unavailable hotspot fails the connect, while the earlier network stays bound and
        // keeps its name.
        assertEquals(false, result.get("success"));
        assertEquals("Cam_01", dart.invoke(CH, "currentSsid", null).result);
    }

    @Test
    public void connectBelowApi29AddsAConfiguration() {
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        // SDK_INT is forced to 28 to take the older configuration path, and the finally restores
        // 35 so other tests aren't affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals(true, call("connect", Map.of("ssid", "Cam_01", "password", "pw")).get("success"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        WifiManager wm = activity.getSystemService(WifiManager.class);
        WifiConfiguration config = shadowOf(wm).getWifiConfiguration(shadowOf(wm).getLastEnabledNetwork().first);
        // The older path stores the SSID and key wrapped in double quotes.
        assertEquals(List.of("\"Cam_01\"", "\"pw\""), List.of(config.SSID, config.preSharedKey));
    }

    @Test
    public void ensureWifiAccessAsksAndTheDialogAnswers() {
        DartSide.Reply bad = dart.invoke(CH, "ensureWifiAccess", Map.of("purpose", "scan"));
        // Unknown purposes are rejected with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", bad.errorCode);
        Map<String, String> args = Map.of("purpose", "connect");
        // Answering the dialog without any grant gives granted false and a non-empty message.
        Map<?, ?> answer = callThen("ensureWifiAccess", args, () -> Host.answerPermissionDialog(activity));
        assertEquals(false, answer.get("granted"));
        assertFalse(((String) answer.get("message")).isEmpty());
        answer = callThen("ensureWifiAccess", args, () -> {
            // new int[3] is three zeros, which PackageManager reads as PERMISSION_GRANTED, for
            // request code 1.
            activity.onRequestPermissionsResult(1, PERMS, new int[3]);
            shadowOf(activity.getApplication()).grantPermissions(PERMS);
            Host.answerPermissionDialog(activity);
        });
        assertEquals(Map.of("granted", true, "message", ""), answer);
        // Once granted, readSsid answers at once without a dialog.
        assertEquals(true, call("ensureWifiAccess", Map.of("purpose", "readSsid")).get("granted"));
    }

    @Test
    public void openWifiSettingsStartsThePanel() {
        assertEquals(true, dart.invoke(CH, "openWifiSettings", null).result);
        // The reply is true and the started activity is the Wi-Fi settings panel.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void stateStreamSendsOneDebouncedEventUntilCancelled() {
        List<Object> events = new ArrayList<>();
        // Listening registers the stream's own network callback, which onlyCallback picks up next.
        dart.listen(CH + "/state", events::add);
        ConnectivityManager.NetworkCallback watcher = onlyCallback();
        Network network = Host.wifi("Cam_01");
        watcher.onAvailable(network);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        watcher.onLinkPropertiesChanged(network, null);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // With the second change 100 ms after the first, nothing has been sent 300 ms after the
        // first callback.
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        // By 400 ms exactly one event with the current name has been sent, for both changes
        // together.
        assertEquals(List.of(Map.of("connected", true, "ssid", "Cam_01")), events);
        dart.cancel(CH + "/state");
        // Cancelling unregisters the callback, so later network changes send nothing.
        assertTrue(net.getNetworkCallbacks().isEmpty());
        watcher.onLost(network);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1, events.size());
    }
}
