package app.device;

import static android.net.NetworkCapabilities.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** FakeHost on 127.0.0.1 plays the device and public host: the proxy selector sends it every other socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTunnelTest.LiteralNetwork.class)
public class DeviceTunnelTest {
    /** Android resolves per network in libcore; here only address literals resolve, never names. */
    @Implements(Network.class)
    public static class LiteralNetwork extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            if (!host.matches("[0-9.]+")) {
                throw new UnknownHostException(host);
            }
            return InetAddress.getAllByName(host);
        }
    }

    /** A SOCKS5 endpoint: records where each socket asked to go, then echoes. */
    static final class FakeHost {
        final ServerSocket server;
        final List<String> asked = new CopyOnWriteArrayList<>();

        FakeHost() throws IOException {
            server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        new Thread(() -> serve(socket)).start();
                    }
                } catch (IOException closed) {
                }
            }).start();
        }

        void serve(Socket socket) {
            try (socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                in.readByte();
                in.skipNBytes(in.readUnsignedByte());
                out.write(new byte[] {5, 0});
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] address = new byte[head[3] == 4 ? 16 : 4];
                in.readFully(address);
                asked.add(InetAddress.getByAddress(address).getHostAddress() + ":" + in.readUnsignedShort());
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                in.transferTo(out);
            } catch (IOException ignored) {
            }
        }
    }

    final WifiChannelTest w = new WifiChannelTest();
    FakeHost host;
    ProxySelector systemSelector = ProxySelector.getDefault();

    @Before
    public void setUp() throws IOException {
        w.setUp();
        host = new FakeHost();
        route(host.server.getLocalSocketAddress());
    }

    @After
    public void tearDown() throws IOException {
        ProxySelector.setDefault(systemSelector);
        host.server.close();
    }

    void route(SocketAddress proxy) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY : new Proxy(Proxy.Type.SOCKS, proxy));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    Map<?, ?> tunnel(String method, String host, int port) {
        return w.call(method, Map.of("host", host, "port", port));
    }

    void startRoute() {
        w.wifi("Cam_01");
        assertEquals(true, w.call("startDeviceRoute", null).get("success"));
    }

    static Socket client(int port) throws IOException {
        Socket client = new Socket("127.0.0.1", port);
        client.setSoTimeout(5000);
        return client;
    }

    static String roundTrip(Socket client, String text) throws IOException {
        client.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        byte[] back = new byte[text.length()];
        new DataInputStream(client.getInputStream()).readFully(back);
        return new String(back, StandardCharsets.UTF_8);
    }

    static void assertClosedByPeer(Socket client) throws IOException {
        assertEquals(-1, client.getInputStream().read());
    }

    /** A closed listener's socket may outlive close() for a moment. */
    void assertRefused(int port) {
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
        assertEquals("未找到已连接的设备 Wi-Fi", w.call("startDeviceRoute", null).get("message"));
        w.wifi("Cam_01");
        assertEquals(true, w.call("bindCurrentWifi", null).get("success"));
        assertEquals(true, w.call("startDeviceRoute", null).get("success"));
        assertNull(w.cm.getBoundNetworkForProcess());
    }

    @Test
    public void ensureDeviceTunnelOnlyOpensPrivateTargets() {
        assertEquals("设备专用网络通道未启动", tunnel("ensureDeviceTunnel", "192.168.49.1", 80).get("message"));
        startRoute();
        for (String bad : new String[] {"8.8.8.8", "192.168.1", "192.168.1.256", "a.b.c.d"}) {
            assertEquals(bad, "只允许连接私有设备地址", tunnel("ensureDeviceTunnel", bad, 80).get("message"));
        }
        assertEquals("设备端口无效", tunnel("ensureDeviceTunnel", "192.168.49.1", 65536).get("message"));
        int port = (Integer) tunnel("ensureDeviceTunnel", " 192.168.49.1 ", 80).get("port");
        assertTrue(port > 0);
        assertEquals(port, tunnel("ensureDeviceTunnel", "192.168.49.1", 80).get("port"));
        assertNotEquals(port, tunnel("ensureDeviceTunnel", "192.168.49.1", 81).get("port"));
        for (String good : new String[] {"Cam.LOCAL", "10.0.0.1", "172.16.0.1", "169.254.1.1"}) {
            assertEquals(good, true, tunnel("ensureDeviceTunnel", good, 80).get("success"));
        }
    }

    @Test
    public void clientIsBridgedToTheDeviceUntilTheRouteStopsOrIsUnreachable() throws IOException {
        startRoute();
        int port = (Integer) tunnel("ensureDeviceTunnel", "192.168.49.1", 8080).get("port");
        try (Socket client = client(port)) {
            assertEquals("ping", roundTrip(client, "ping"));
            assertEquals(List.of("192.168.49.1:8080"), host.asked);
            w.call("stopDeviceRoute", null);
            assertClosedByPeer(client);
        }
        assertRefused(port);
        // An unreachable device closes the client.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        route(gone.getLocalSocketAddress());
        startRoute();
        try (Socket client = client((Integer) tunnel("ensureDeviceTunnel", "10.0.0.9", 554).get("port"))) {
            assertClosedByPeer(client);
        }
    }

    @Test
    public void losingTheConnectedWifiClosesTheTunnel() {
        shadowOf(w.activity.getApplication()).grantPermissions(WifiChannelTest.PERMS);
        Network wifi = w.wifi("Cam_01");
        assertEquals(true, w.callThen("connect", Map.of("ssid", "Cam_01"), () -> w.onlyCallback().onAvailable(wifi))
                .get("success"));
        ConnectivityManager.NetworkCallback request = w.onlyCallback();
        startRoute();
        int port = (Integer) tunnel("ensureDeviceTunnel", "192.168.49.1", 80).get("port");
        request.onLost(wifi);
        assertRefused(port);
        assertEquals("设备专用网络通道未启动", tunnel("ensureDeviceTunnel", "192.168.49.1", 80).get("message"));
    }

    int openInternetTunnel() {
        w.addNetwork(101, TRANSPORT_CELLULAR, null,
                NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_SUSPENDED);
        return (Integer) tunnel("openInternetTunnel", "203.0.113.10", 443).get("port");
    }

    @Test
    public void internetTunnelBridgesOneClientUntilDisconnect() throws IOException {
        int port = openInternetTunnel();
        try (Socket client = client(port)) {
            assertEquals("hello", roundTrip(client, "hello"));
            assertEquals(List.of("203.0.113.10:443"), host.asked);
            w.call("disconnect", null);
            assertClosedByPeer(client);
        }
        assertTrue(w.activity.wifiChannel.internetTunnels.isEmpty());
    }

    @Test
    public void internetTunnelNeedsAValidatedNetworkAndClosesWithoutClient() {
        assertEquals("公网服务地址或端口无效", tunnel("openInternetTunnel", " ", 443).get("message"));
        assertEquals("公网服务地址或端口无效", tunnel("openInternetTunnel", "203.0.113.10", 0).get("message"));
        w.addNetwork(102, TRANSPORT_CELLULAR, null, NET_CAPABILITY_INTERNET);
        assertEquals("当前没有可用的公网网络，请开启蜂窝数据后重试",
                tunnel("openInternetTunnel", "203.0.113.10", 443).get("message"));
        int port = openInternetTunnel();
        assertEquals(1, w.activity.wifiChannel.internetTunnels.size());
        // No client within 15 s: it closes and leaves the set.
        w.dart.idleUntil(w.activity.wifiChannel.internetTunnels::isEmpty, 20_000);
        assertRefused(port);
        assertTrue(host.asked.isEmpty());
    }
}
