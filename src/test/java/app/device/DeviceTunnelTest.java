/*
 * Robolectric tests for the device and internet tunnels reached over the Wi-Fi method channel.
 * They reuse a WifiChannelTest instance for its activity, fake networks and channel helpers, and
 * they start a fresh FakeHost that records each target it is asked for and echoes data back. A
 * device tunnel needs startDeviceRoute on a Wi-Fi network before ensureDeviceTunnel hands out a
 * local port. A client socket on that port is then bridged to the target until the route stops,
 * the Wi-Fi is lost or the target is unreachable. Internet tunnels need a validated network,
 * bridge one client and close on disconnect or after a wait with no client.
 */
package app.device;

import static android.net.NetworkCapabilities.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;

import example.DartSide;
import example.FakeHost;
import example.Host;

import java.io.IOException;
import java.net.*;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device and public hosts are example.FakeHost on 127.0.0.1, reached through the JVM's proxy selector. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTunnelTest {
    final WifiChannelTest w = new WifiChannelTest();
    FakeHost host;

    @Before
    public void setUp() throws IOException {
        w.setUp();
        host = new FakeHost();
    }

    @After
    public void tearDown() throws IOException {
        host.close();
    }

    /**
     * Wraps the target as the {"host", "port"} map that both ensureDeviceTunnel and
     * openInternetTunnel read; w.call fails the test unless the reply is a success, so errors come
     * back as a "message" entry in the map.
     */
    Map<?, ?> tunnel(String method, String host, int port) {
        return w.call(method, Map.of("host", host, "port", port));
    }

    /**
     * Puts a Wi-Fi network named Cam_01 in place first, because startDeviceRoute answers with an
     * error message when no device Wi-Fi is connected.
     */
    void startRoute() {
        Host.wifi("Cam_01");
        assertEquals(true, w.call("startDeviceRoute", null).get("success"));
    }

    static void assertClosedByPeer(Socket client) throws IOException {
        // A read of -1 means the tunnel side closed its end; a live bridge would block here
        // instead.
        assertEquals(-1, client.getInputStream().read());
    }

    /** A closed listener's socket may outlive close() for a moment. */
    void assertRefused(int port) {
        // Opens probe connections until one is refused, giving up at the 2000 limit; a successful
        // connect returns false so polling goes on.
        w.dart.idleUntil(() -> {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return false;
            } catch (IOException refused) {
                return true;
            }
        }, 2000);
    }

    @Test
    public void startDeviceRouteNeedsWifiAndUndoesTheProcessBinding() {
        // Before any Wi-Fi exists the route reports an error message instead of success.
        assertEquals("未找到已连接的设备 Wi-Fi", w.call("startDeviceRoute", null).get("message"));
        Host.wifi("Cam_01");
        assertEquals(true, w.call("bindCurrentWifi", null).get("success"));
        assertEquals(true, w.call("startDeviceRoute", null).get("success"));
        // bindCurrentWifi bound the whole process to Wi-Fi; starting the route has to leave the
        // process unbound.
        assertNull(w.cm.getBoundNetworkForProcess());
    }

    @Test
    public void ensureDeviceTunnelOnlyOpensPrivateTargets() {
        // Without a started route no tunnel opens, whatever the target.
        assertEquals("设备专用网络通道未启动", tunnel("ensureDeviceTunnel", "192.168.49.1", 80).get("message"));
        startRoute();
        // Rejected targets: a public address, a three-part address, an octet above 255 and a name
        // made of non-numeric parts.
        for (String bad : new String[] {"8.8.8.8", "192.168.1", "192.168.1.256", "a.b.c.d"}) {
            assertEquals(bad, "只允许连接私有设备地址", tunnel("ensureDeviceTunnel", bad, 80).get("message"));
        }
        assertEquals("设备端口无效", tunnel("ensureDeviceTunnel", "192.168.49.1", 65536).get("message"));
        // The surrounding spaces are trimmed, so the next call with the bare address gets the same
        // port back, while port 81 gets a separate listener.
        int port = (Integer) tunnel("ensureDeviceTunnel", " 192.168.49.1 ", 80).get("port");
        assertTrue(port > 0);
        assertEquals(port, tunnel("ensureDeviceTunnel", "192.168.49.1", 80).get("port"));
        assertNotEquals(port, tunnel("ensureDeviceTunnel", "192.168.49.1", 81).get("port"));
        // Accepted: a .local name in any letter case, and addresses in the 10, 172.16, 169.254 and
        // 192.168 private ranges.
        for (String good : new String[] {"Cam.LOCAL", "10.0.0.1", "172.16.0.1", "169.254.1.1"}) {
            assertEquals(good, true, tunnel("ensureDeviceTunnel", good, 80).get("success"));
        }
    }

    @Test
    public void clientIsBridgedToTheDeviceUntilTheRouteStopsOrIsUnreachable() throws IOException {
        startRoute();
        int port = (Integer) tunnel("ensureDeviceTunnel", "192.168.49.1", 8080).get("port");
        try (Socket client = DartSide.connect(port)) {
            assertEquals("ping", DartSide.roundTrip(client, "ping"));
            // host.asked shows the bridge dialed exactly the requested address and port, once.
            assertEquals(List.of("192.168.49.1:8080"), host.asked);
            // Stopping the route closes the bridged client and then the listener, which
            // assertRefused checks below.
            w.call("stopDeviceRoute", null);
            assertClosedByPeer(client);
        }
        assertRefused(port);
        // An unreachable device closes the client.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Binding an ephemeral port and closing it at once leaves a loopback address with nothing
        // listening, which stands for a device that can't be reached.
        gone.close();
        FakeHost.route(gone.getLocalSocketAddress());
        startRoute();
        try (Socket client = DartSide.connect((Integer) tunnel("ensureDeviceTunnel", "10.0.0.9", 554).get("port"))) {
            assertClosedByPeer(client);
        }
    }

    @Test
    public void losingTheConnectedWifiClosesTheTunnel() {
        shadowOf(w.activity.getApplication()).grantPermissions(WifiChannelTest.PERMS);
        Network wifi = Host.wifi("Cam_01");
        // callThen fires onAvailable while connect is still waiting, so connect answers with
        // success.
        assertEquals(true, w.callThen("connect", Map.of("ssid", "Cam_01"), () -> w.onlyCallback().onAvailable(wifi))
                .get("success"));
        // The connect request's callback stays registered after connect answers; it is the one
        // that later reports the loss.
        ConnectivityManager.NetworkCallback request = w.onlyCallback();
        startRoute();
        int port = (Integer) tunnel("ensureDeviceTunnel", "192.168.49.1", 80).get("port");
        // Losing the connected Wi-Fi tears down the route, so the port is refused and
        // ensureDeviceTunnel reports the route as not started.
        request.onLost(wifi);
        assertRefused(port);
        assertEquals("设备专用网络通道未启动", tunnel("ensureDeviceTunnel", "192.168.49.1", 80).get("message"));
    }

    /**
     * Adds a cellular network before opening, since openInternetTunnel refuses to run without a
     * usable one.
     */
    int openInternetTunnel() {
        Host.cellular();
        return (Integer) tunnel("openInternetTunnel", "203.0.113.10", 443).get("port");
    }

    @Test
    public void internetTunnelBridgesOneClientUntilDisconnect() throws IOException {
        int port = openInternetTunnel();
        try (Socket client = DartSide.connect(port)) {
            assertEquals("hello", DartSide.roundTrip(client, "hello"));
            assertEquals(List.of("203.0.113.10:443"), host.asked);
            w.call("disconnect", null);
            assertClosedByPeer(client);
        }
        // disconnect both closes the client and removes the tunnel from the activity's
        // internetTunnels set.
        assertTrue(w.activity.wifiChannel.internetTunnels.isEmpty());
    }

    @Test
    public void internetTunnelNeedsAValidatedNetworkAndClosesWithoutClient() {
        // A blank host and port 0 both fail validation before any network is looked at.
        assertEquals("公网服务地址或端口无效", tunnel("openInternetTunnel", " ", 443).get("message"));
        assertEquals("公网服务地址或端口无效", tunnel("openInternetTunnel", "203.0.113.10", 0).get("message"));
        // This cellular network has the internet capability but is not validated, so it is
        // refused.
        Host.addNetwork(102, TRANSPORT_CELLULAR, null, NET_CAPABILITY_INTERNET);
        assertEquals("当前没有可用的公网网络，请开启蜂窝数据后重试",
                tunnel("openInternetTunnel", "203.0.113.10", 443).get("message"));
        int port = openInternetTunnel();
        assertEquals(1, w.activity.wifiChannel.internetTunnels.size());
        // No client within 15 s: it closes and leaves the set.
        w.dart.idleUntil(w.activity.wifiChannel.internetTunnels::isEmpty, 20_000);
        // Once the idle tunnel leaves the set its port is refused and no target was ever dialed.
        assertRefused(port);
        assertTrue(host.asked.isEmpty());
    }
}
