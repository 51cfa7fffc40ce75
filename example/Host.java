package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;

import app.device.BleBridge;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the host around the app through Robolectric's shadows: the phone's networks, the
 * permission dialog and the screens the app opens, and a BLE peripheral. The example's host lines
 * and the tests both use it.
 */
public final class Host {
    private Host() {
    }

    private static ShadowConnectivityManager connectivity() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
    }

    /** A connected network with these capabilities and, unless null, this SSID. */
    public static Network addNetwork(int id, int transport, String ssid, int... caps) {
        Network network = ShadowNetwork.newInstance(id);
        connectivity().addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        for (int cap : caps) {
            shadowOf(capabilities).addCapability(cap);
        }
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(capabilities).setTransportInfo(info);
        }
        connectivity().setNetworkCapabilities(network, capabilities);
        return network;
    }

    /** The phone's Wi-Fi, connected to the network named ssid (null: the system withholds the name). */
    public static Network wifi(String ssid) {
        return addNetwork(100, NetworkCapabilities.TRANSPORT_WIFI, ssid);
    }

    /** Mobile data with validated internet access. */
    public static Network cellular() {
        return addNetwork(101, NetworkCapabilities.TRANSPORT_CELLULAR, null, NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
    }

    /** The system reports network available to each callback the app registered. */
    public static void report(Network network) {
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(connectivity().getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Closes the permission dialog the app has open, answering each permission it asked for as
     * it is granted now, as the system does; false when no dialog is open.
     */
    public static boolean answerPermissionDialog(Activity activity) {
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.IntentForResult open = screen.peekNextStartedActivityForResult();
        if (open == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(open.intent.getAction())) {
            return false;
        }
        screen.getNextStartedActivityForResult();
        String[] asked = open.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = activity.checkSelfPermission(asked[i]);
        }
        screen.receiveResult(open.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return true;
    }

    /** Leaves each screen the app started for a result without a choice; says what each showed. */
    public static List<String> back(Activity activity) {
        List<String> left = new ArrayList<>();
        ShadowActivity screen = shadowOf(activity);
        for (ShadowActivity.IntentForResult started; (started = screen.getNextStartedActivityForResult()) != null; ) {
            left.add(describe(started.intent));
            screen.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        }
        return left;
    }

    /** A screen's action; for the share chooser, what it offers: MIME type, text, subject and streams. */
    private static String describe(Intent intent) {
        Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : null;
        if (shown == null) {
            return intent.getAction();
        }
        List<Uri> streams = Intent.ACTION_SEND_MULTIPLE.equals(shown.getAction())
                ? shown.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class) : new ArrayList<>();
        if (Intent.ACTION_SEND.equals(shown.getAction()) && shown.hasExtra(Intent.EXTRA_STREAM)) {
            streams.add(shown.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        }
        return "chooser for " + shown.getAction() + ": type " + shown.getType() + ", text "
                + shown.getStringExtra(Intent.EXTRA_TEXT) + ", subject " + shown.getStringExtra(Intent.EXTRA_SUBJECT)
                + ", streams " + streams;
    }

    private static BluetoothAdapter bluetooth() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** A peripheral advertising name reaches each running scan. */
    public static void advertise(String address, String name, int rssi) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[text.length + 2];
        bytes[0] = (byte) (text.length + 1);
        bytes[1] = 0x09;
        System.arraycopy(text, 0, bytes, 2, text.length);
        ScanResult result = new ScanResult(bluetooth().getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), rssi, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(bluetooth().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A GATT service: a write characteristic unless write is null, and notify characteristics with their CCC. */
    public static BluetoothGattService gattService(UUID id, UUID write, List<UUID> notify) {
        BluetoothGattService service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (write != null) {
            service.addCharacteristic(new BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        }
        for (UUID uuid : notify) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.addDescriptor(new BluetoothGattDescriptor(BleBridge.CCC_UUID, 0));
            service.addCharacteristic(c);
        }
        return service;
    }

    /** The last GATT the app opened to the device at address, or null. */
    public static BluetoothGatt openedGatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(bluetooth().getRemoteDevice(address)).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /**
     * The peripheral connects to gatt and offers service (none when null), letting each of its
     * characteristics notify when allowNotify is true.
     */
    public static void link(BluetoothGatt gatt, BluetoothGattService service, boolean allowNotify) {
        if (service != null) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : allowNotify ? service.getCharacteristics() : List.<BluetoothGattCharacteristic>of()) {
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
        }
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
    }

    /** The peripheral notifies value on the characteristic uuid of a discovered service. */
    public static void notify(BluetoothGatt gatt, UUID uuid, byte[] value) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            if (c != null) {
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new IllegalArgumentException("no characteristic " + uuid);
    }
}
