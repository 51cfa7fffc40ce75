package app.device;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.recvio.reclink.MainActivity;

import example.DartSide;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The device and the public host are played on 127.0.0.1 by FakeHost: the JVM's proxy selector
 * sends every socket not aimed at 127.0.0.1 to it as a SOCKS5 proxy, so the code dials its real
 * targets (a private or public address) while no packet leaves this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTunnelTest.LiteralNetwork.class)
public class DeviceTunnelTest {
    static final String CH = "reclink/wifi";

    /** Android resolves per network in libcore; on this JVM only address literals are resolved, never names. */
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

    /** A SOCKS5 endpoint that records where each socket asked to go and then echoes its bytes. */
    static final class FakeHost {
        final ServerSocket server;
        final List<String> asked = new CopyOnWriteArrayList<>();

        FakeHost() throws IOException {
            server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        new Thread(() -> serve(socket)).start();
                    }
                } catch (IOException closed) {
                }
            });
            accept.setDaemon(true);
            accept.start();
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

    MainActivity activity;
    DartSide dart;
    ShadowConnectivityManager net;
    FakeHost host;
    ProxySelector systemSelector = ProxySelector.getDefault();

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine().messenger);
        net = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        net.clearAllNetworks();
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

    Map<?, ?> call(String method, Object args) {
        DartSide.Reply reply = dart.invoke(CH, method, args);
        assertTrue(reply.toString(), reply.success);
        return (Map<?, ?>) reply.result;
    }

    Map<?, ?> tunnel(String method, String host, int port) {
        return call(method, Map.of("host", host, "port", port));
    }

    Network startRoute() {
        Network wifi = WifiChannelTest.addNetwork(net, 100, NetworkCapabilities.TRANSPORT_WIFI, "Cam_01");
        assertEquals(true, call("startDeviceRoute", null).get("success"));
        return wifi;
    }

    static String roundTrip(Socket client, String text) throws IOException {
        client.setSoTimeout(5000);
        client.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        byte[] back = new byte[text.length()];
        new DataInputStream(client.getInputStream()).readFully(back);
        return new String(back, StandardCharsets.UTF_8);
    }

    static void assertClosedByPeer(Socket client) throws IOException {
        client.setSoTimeout(5000);
        assertEquals(-1, client.getInputStream().read());
    }

    /** A closed listener refuses connections; its socket may outlive close() for a moment. */
    void assertRefused(int port) {
        dart.idleUntil(() -> {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return false;
            } catch (IOException refused) {
                return true;
            }
        }, 2000);
    }

    @Test
    public void startDeviceRouteNeedsWifiAndUndoesTheProcessBinding() {
        assertEquals("未找到已连接的设备 Wi-Fi", call("startDeviceRoute", null).get("message"));
        WifiChannelTest.addNetwork(net, 100, NetworkCapabilities.TRANSPORT_WIFI, "Cam_01");
        assertEquals(true, call("bindCurrentWifi", null).get("success"));
        assertEquals(Map.of("supported", true, "success", true, "message", "设备专用网络通道已启动"),
                call("startDeviceRoute", null));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertNull(cm.getBoundNetworkForProcess());
    }

    @Test
    public void ensureDeviceTunnelOnlyOpensPrivateTargets() {
        assertEquals("设备专用网络通道未启动", tunnel("ensureDeviceTunnel", "192.168.49.1", 80).get("message"));
        startRoute();
        for (String bad : new String[] {"8.8.8.8", "192.168.1", "192.168.1.256", "172.32.0.1", "camera", ""}) {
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
    public void clientIsBridgedToTheDeviceUntilTheRouteStops() throws IOException {
        startRoute();
        int port = (Integer) tunnel("ensureDeviceTunnel", "192.168.49.1", 8080).get("port");
        try (Socket client = new Socket("127.0.0.1", port)) {
            assertEquals("ping", roundTrip(client, "ping"));
            assertEquals(List.of("192.168.49.1:8080"), host.asked);
            assertTrue(dart.invoke(CH, "stopDeviceRoute", null).success);
            assertClosedByPeer(client);
        }
        assertRefused(port);
    }

    @Test
    public void unreachableDeviceClosesTheClient() throws IOException {
        startRoute();
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        route(gone.getLocalSocketAddress());
        int port = (Integer) tunnel("ensureDeviceTunnel", "10.0.0.9", 554).get("port");
        try (Socket client = new Socket("127.0.0.1", port)) {
            assertClosedByPeer(client);
        }
    }

    @Test
    public void losingTheConnectedWifiClosesTheTunnel() {
        shadowOf(activity.getApplication()).grantPermissions(WifiChannelTest.PERMS);
        Network wifi = WifiChannelTest.addNetwork(net, 100, NetworkCapabilities.TRANSPORT_WIFI, "Cam_01");
        new Handler(Looper.getMainLooper()).post(() -> net.getNetworkCallbacks().iterator().next().onAvailable(wifi));
        assertEquals(true, call("connect", Map.of("ssid", "Cam_01")).get("success"));
        ConnectivityManager.NetworkCallback request = net.getNetworkCallbacks().iterator().next();
        startRoute();
        int port = (Integer) tunnel("ensureDeviceTunnel", "192.168.49.1", 80).get("port");
        request.onLost(wifi);
        assertRefused(port);
        assertEquals("设备专用网络通道未启动", tunnel("ensureDeviceTunnel", "192.168.49.1", 80).get("message"));
    }

    @Test
    public void internetTunnelNeedsAValidatedNetwork() {
        assertEquals("公网服务地址或端口无效", tunnel("openInternetTunnel", " ", 443).get("message"));
        assertEquals("公网服务地址或端口无效", tunnel("openInternetTunnel", "203.0.113.10", 0).get("message"));
        WifiChannelTest.addNetwork(net, 101, NetworkCapabilities.TRANSPORT_CELLULAR, null, NET_CAPABILITY_INTERNET);
        assertEquals("当前没有可用的公网网络，请开启蜂窝数据后重试",
                tunnel("openInternetTunnel", "203.0.113.10", 443).get("message"));
    }

    @Test
    public void internetTunnelBridgesOneClientUntilDisconnect() throws IOException {
        WifiChannelTest.addNetwork(net, 101, NetworkCapabilities.TRANSPORT_CELLULAR, null,
                NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_SUSPENDED);
        int port = (Integer) tunnel("openInternetTunnel", "203.0.113.10", 443).get("port");
        try (Socket client = new Socket("127.0.0.1", port)) {
            assertEquals("hello", roundTrip(client, "hello"));
            assertEquals(List.of("203.0.113.10:443"), host.asked);
            assertTrue(dart.invoke(CH, "disconnect", null).success);
            assertClosedByPeer(client);
        }
        assertTrue(activity.wifiChannel.internetTunnels.isEmpty());
    }

    @Test
    public void internetTunnelWithoutClientClosesAfter15Seconds() {
        WifiChannelTest.addNetwork(net, 101, NetworkCapabilities.TRANSPORT_CELLULAR, null,
                NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_SUSPENDED);
        int port = (Integer) tunnel("openInternetTunnel", "203.0.113.10", 443).get("port");
        assertEquals(1, activity.wifiChannel.internetTunnels.size());
        dart.idleUntil(activity.wifiChannel.internetTunnels::isEmpty, 20_000);
        assertRefused(port);
        assertTrue(host.asked.isEmpty());
    }
}
