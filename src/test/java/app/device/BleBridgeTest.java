/*
 * Robolectric tests that drive the BLE bridge the way the Dart side does: method calls go to
 * reclink/ble through DartSide, and every map sent on reclink/ble/events is collected in order.
 * Each test grants the scan and connect permissions, enables the adapter and starts MainActivity,
 * whose engine setup registers the bridge. After a connect, Relay sits between the shadow GATT and
 * the bridge's callback. This lets a test force descriptor-write and MTU statuses, or turn a write
 * into a disconnect. State events are checked by their sequence and by the last one, read as
 * "state: message".
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;

import com.recvio.reclink.MainActivity;

import example.DartSide;
import example.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BleBridgeTest {
    /**
     * Short ids become full UUIDs through uuid(); the failure messages below name them by their
     * short forms A0, A1/A3 and A2.
     */
    static final UUID SERVICE = uuid("a000"), NOTIFY1 = uuid("a001"), WRITE = uuid("a002"), NOTIFY3 = uuid("a003");
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * Filled by the listener from start(); tests check it by index, by size and by its last entry.
     */
    final List<Map<?, ?>> events = new ArrayList<>();
    Application app;
    BluetoothAdapter adapter;
    DartSide dart;
    Relay relay;
    /**
     * Each test gets fresh fields, so these start at 0 and false: every descriptor write and MTU
     * change succeeds, and writes complete normally until a test changes them.
     */
    int descriptorStatus;
    int mtuStatus;
    boolean dropOnWrite;

    static UUID uuid(String shortId) {
        // For example, "a001" gives 0000a001-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** Passes the system's callbacks to the bridge's, with the statuses the test chooses. */
    final class Relay extends BluetoothGattCallback {
        /**
         * The callback the bridge gave the GATT, read from the shadow before the relay replaces
         * it.
         */
        final BluetoothGattCallback bridge;

        Relay(BluetoothGattCallback bridge) {
            this.bridge = bridge;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            bridge.onConnectionStateChange(g, status, state);
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            bridge.onServicesDiscovered(g, status);
        }

        /**
         * The status the system passes is ignored in favour of the one the test chose.
         */
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            bridge.onDescriptorWrite(g, d, descriptorStatus);
        }

        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            bridge.onMtuChanged(g, mtu, mtuStatus);
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            bridge.onCharacteristicChanged(g, c, value);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The link drops before the write completes: the system reports it disconnected.
            if (dropOnWrite) {
                // Status 8 is what the bridge then quotes in its "disconnected" message.
                bridge.onConnectionStateChange(g, 8, BluetoothGatt.STATE_DISCONNECTED);
            } else {
                bridge.onCharacteristicWrite(g, c, status);
            }
        }
    }

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // setup() runs the activity through creation, which configures the engine and so registers
        // the bridge on the messenger the test talks to.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine().messenger);
        // Listening before any call means no event, including the first "connecting", is missed.
        dart.listen("reclink/ble/events", event -> events.add((Map<?, ?>) event));
    }

    static BluetoothGattService service(UUID id, boolean write, UUID... notify) {
        // WRITE is passed only when write is true, so a false flag gives a service without the
        // write characteristic.
        return Host.gattService(id, write ? WRITE : null, List.of(notify));
    }

    /** Connects through the channel and lets the system report the link up. */
    BluetoothGatt connect(BluetoothGattService service, boolean allowNotify) {
        // The reply only accepts the request; the connection steps arrive later as state events.
        DartSide.Reply reply = dart.invoke("reclink/ble", "connect", Map.of("deviceId", ADDRESS,
            "serviceUuid", SERVICE.toString(), "writeUuid", WRITE.toString(),
            "notifyUuids", List.of(NOTIFY1.toString(), NOTIFY3.toString())));
        assertTrue(reply.toString(), reply.success);
        BluetoothGatt gatt = Host.openedGatt(ADDRESS);
        // The swap has to happen after the bridge opened the GATT and before Host.link reports the
        // link up, or the chosen statuses would not reach the bridge.
        relay = new Relay(shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(relay);
        Host.link(gatt, service, allowNotify);
        return gatt;
    }

    String lastState() {
        Map<?, ?> last = events.get(events.size() - 1);
        return last.get("state") + ": " + last.get("message");
    }

    List<Object> states() {
        List<Object> states = new ArrayList<>();
        for (Map<?, ?> event : events) {
            states.add(event.get("state"));
        }
        return states;
    }

    @Test
    public void scanReportsDevicesByTheirBestNameUntilTheTimeout() {
        assertTrue(dart.invoke("reclink/ble", "startScan", Map.of("timeoutMs", 1000)).success);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName("System");
        Host.advertise(ADDRESS, "REC-01", -50);
        // A blank advertised name gives way to the system's name.
        Host.advertise(ADDRESS, " ", -60);
        assertEquals(Map.of("type", "device", "id", ADDRESS, "name", "REC-01", "rssi", -50), events.get(0));
        assertEquals("System", events.get(1).get("name"));
        assertEquals(2, events.size());

        // Advancing the main looper by exactly the 1000 ms timeout runs the scheduled stop, which
        // sends scanFinished and unregisters the scan callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Map.of("type", "scanFinished"), events.get(2));
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void aFailedScanFinishesAndAStoppedOneStaysQuiet() {
        dart.invoke("reclink/ble", "startScan", Map.of());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The failure is raised through the callback the bridge registered, and idling runs what
        // it posted to the main thread.
        scanner.getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Map.of("type", "scanFinished")), events);

        dart.invoke("reclink/ble", "startScan", Map.of("timeoutMs", 1000));
        assertTrue(dart.invoke("reclink/ble", "stopScan", null).success);
        assertTrue(scanner.getScanCallbacks().isEmpty());
        // Idling 20 s, far past the 1000 ms timeout, shows a stopped scan sends no further
        // scanFinished: the count stays at the one from the failed scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, events.size());
    }

    @Test
    public void connectSubscribesEachNotifyCharacteristicThenIsReadyWithTheMtu() {
        BluetoothGattService service = service(SERVICE, true, NOTIFY1, NOTIFY3);
        connect(service, true);
        assertEquals(Arrays.asList("connecting", "discovering", "subscribing", "ready"), states());
        assertEquals("ready: GATT MTU 517", lastState());
        for (UUID notify : List.of(NOTIFY1, NOTIFY3)) {
            // Subscribing means the enable-notification value was written to the CCC descriptor of
            // each of the two notify characteristics.
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                service.getCharacteristic(notify).getDescriptor(BleBridge.CCC_UUID).getValue());
        }
    }

    @Test
    public void eachConnectFailureClosesTheGattWithItsReason() {
        // Columns: the service offered (null for none), the descriptor-write status, the MTU
        // status, whether notifications are allowed, and the expected message. The rows follow the
        // connect steps in order: discovery, service, write characteristic, notify
        // characteristics, subscription refused, subscription status 133, MTU status 133.
        Object[][] cases = {
            {null, 0, 0, true, "无法开始发现 GATT 服务"},
            {service(uuid("b000"), true, NOTIFY1, NOTIFY3), 0, 0, true, "设备未提供预期服务 A0"},
            {service(SERVICE, false, NOTIFY1, NOTIFY3), 0, 0, true, "设备未提供写入特征 A2"},
            {service(SERVICE, true, NOTIFY1), 0, 0, true, "设备未提供通知特征 A1/A3"},
            {service(SERVICE, true, NOTIFY1, NOTIFY3), 0, 0, false, "订阅 " + NOTIFY1 + " 失败"},
            {service(SERVICE, true, NOTIFY1, NOTIFY3), 133, 0, true, "订阅 " + NOTIFY1 + " 失败 (133)"},
            {service(SERVICE, true, NOTIFY1, NOTIFY3), 0, 133, true, "协商 GATT MTU 失败 (133)"},
        };
        for (Object[] c : cases) {
            descriptorStatus = (Integer) c[1];
            mtuStatus = (Integer) c[2];
            // Each case connects to the same address again and replaces the relay, with the
            // statuses set just above.
            BluetoothGatt gatt = connect((BluetoothGattService) c[0], (Boolean) c[3]);
            assertEquals("failed: " + c[4], lastState());
            // Whatever the failure, the bridge must close its GATT.
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void connectWithoutPermissionIsRefused() {
        // Only the connect permission is taken away, so the refusal comes from the connect check
        // and no GATT is ever opened.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        DartSide.Reply reply = dart.invoke("reclink/ble", "connect", Map.of("deviceId", ADDRESS,
            "serviceUuid", SERVICE.toString(), "writeUuid", WRITE.toString(), "notifyUuids", List.of()));
        assertEquals("PERMISSION_DENIED", reply.errorCode);
        assertTrue(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void writeIsAnsweredWhenItCompletesOrWithDisconnectedWhenTheLinkDrops() {
        BluetoothGatt gatt = connect(service(SERVICE, true, NOTIFY1, NOTIFY3), true);
        byte[] bytes = {1, 2, 3};
        assertTrue(dart.invoke("reclink/ble", "write", Map.of("bytes", bytes)).success);
        assertArrayEquals(bytes, shadowOf(gatt).getLatestWrittenBytes());

        // From here, the next write is answered by a link drop instead of a completion.
        dropOnWrite = true;
        // The pending write must fail with DISCONNECTED rather than stay unanswered, and the drop
        // must also be reported and close the GATT.
        assertEquals("DISCONNECTED", dart.invoke("reclink/ble", "write", Map.of("bytes", bytes)).errorCode);
        assertEquals("disconnected: GATT 已断开 (8)", lastState());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aNotificationArrivesAsADataEvent() {
        BluetoothGatt gatt = connect(service(SERVICE, true, NOTIFY1, NOTIFY3), true);
        // A notification on NOTIFY3 must come through as a "data" event carrying its UUID and
        // bytes.
        Host.notify(gatt, NOTIFY3, new byte[]{7, 8});
        Map<?, ?> data = events.get(events.size() - 1);
        assertEquals("data", data.get("type"));
        assertEquals(NOTIFY3.toString(), data.get("uuid"));
        assertArrayEquals(new byte[]{7, 8}, (byte[]) data.get("value"));
    }

    @Test
    public void disconnectReportsItAndClosesTheGatt() {
        BluetoothGatt gatt = connect(service(SERVICE, true, NOTIFY1, NOTIFY3), true);
        assertTrue(dart.invoke("reclink/ble", "disconnect", null).success);
        // A disconnect the app asks for carries an empty message, unlike the status-bearing one
        // after a link drop.
        assertEquals("disconnected: ", lastState());
        assertTrue(shadowOf(gatt).isClosed());
    }
}
