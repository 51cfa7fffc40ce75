package app.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.tasks.DispatchTask;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * The BLE bridge: scans for the dash-cam, connects over GATT (discover, subscribe each notify
 * characteristic, MTU), writes to the write characteristic and passes notifications on.
 * Methods on reclink/ble: startScan {timeoutMs?}, stopScan, connect {deviceId, serviceUuid,
 * writeUuid, notifyUuids}, write {bytes}, disconnect. Events on reclink/ble/events
 * are maps with a "type": device (id, name, rssi), scanFinished, connectionState (state, message;
 * connecting, discovering, subscribing, ready, failed, disconnected) and data (uuid, value).
 */
public final class BleBridge implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /** The Client Characteristic Configuration descriptor that switches notifications on. */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int REQUESTED_MTU = 517;
    public static final long DEFAULT_SCAN_TIMEOUT_MS = 10000L;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final BleScanCallback scanCallback = new BleScanCallback(this);
    public final GattCallback gattCallback = new GattCallback(this);
    /** Kind 18: stops the scan and emits scanFinished. */
    public final Runnable scanTimeoutTask = new DispatchTask(18, this);
    public EventChannel.EventSink eventSink;
    public boolean scanning;
    public BluetoothGatt gatt;
    public UUID serviceUuid;
    public UUID writeUuid;
    public List<UUID> notifyUuidList = Collections.emptyList();
    /** The notify characteristic continueSetup subscribes next. */
    public int notifyIndex;
    /** The one write waiting for onCharacteristicWrite. */
    public MethodChannel.Result pendingWriteResult;

    public BleBridge(Context context, BinaryMessenger messenger) {
        this.context = context.getApplicationContext();
        new MethodChannel(messenger, "reclink/ble").setMethodCallHandler(this);
        new EventChannel(messenger, "reclink/ble/events").setStreamHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "startScan":
                startScan(call.argument("timeoutMs"), result);
                return;
            case "stopScan":
                stopScan();
                result.success(null);
                return;
            case "connect":
                connect(call, result);
                return;
            case "write":
                write(call.argument("bytes"), result);
                return;
            case "disconnect":
                closeGatt(this.gatt);
                emitConnectionState("disconnected", "");
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
    }

    public BluetoothAdapter adapter() {
        return ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** BLUETOOTH_CONNECT exists from API 31; before that the install-time grants suffice. */
    public boolean hasConnectPermission() {
        return Build.VERSION.SDK_INT < 31
            || this.context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public void startScan(Number timeoutMs, MethodChannel.Result result) {
        // The scanner is null while Bluetooth is off.
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) {
            result.error("BLUETOOTH_UNAVAILABLE", "蓝牙未开启", null);
            return;
        }
        // A new scan replaces a running one, and its timeout starts again.
        stopScan();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(null, settings, this.scanCallback);
        this.scanning = true;
        this.mainHandler.postDelayed(this.scanTimeoutTask,
            timeoutMs == null ? DEFAULT_SCAN_TIMEOUT_MS : timeoutMs.longValue());
        result.success(null);
    }

    public void stopScan() {
        this.mainHandler.removeCallbacks(this.scanTimeoutTask);
        if (!this.scanning) {
            return;
        }
        this.scanning = false;
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(this.scanCallback);
        }
    }

    /** A device event named by the best candidate: the advertised name before the system's name. */
    public static void onScanResult(BleBridge bridge, ScanResult result) {
        if (!bridge.scanning) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        PrioritizedName[] candidates = {
            new PrioritizedName(record == null ? null : record.getDeviceName(), 2),
            new PrioritizedName(bridge.hasConnectPermission() ? device.getName() : null, 1),
        };
        // Blank names don't count; with no candidate left the name is empty.
        PrioritizedName best = null;
        for (PrioritizedName candidate : candidates) {
            if (candidate.value != null && !candidate.value.trim().isEmpty()
                    && (best == null || candidate.priority > best.priority)) {
                best = candidate;
            }
        }
        bridge.emit(MapsKt.mapOf(new Pair[]{
            new Pair<>("type", "device"),
            new Pair<>("id", device.getAddress()),
            new Pair<>("name", best == null ? "" : best.value.trim()),
            new Pair<>("rssi", result.getRssi())}));
    }

    public void connect(MethodCall call, MethodChannel.Result result) {
        if (!hasConnectPermission()) {
            result.error("PERMISSION_DENIED", "缺少蓝牙连接权限", null);
            return;
        }
        BluetoothDevice device = adapter().getRemoteDevice((String) call.argument("deviceId"));
        this.serviceUuid = UUID.fromString(call.argument("serviceUuid"));
        this.writeUuid = UUID.fromString(call.argument("writeUuid"));
        List<UUID> notifyUuids = new ArrayList<>();
        for (String uuid : call.<List<String>>argument("notifyUuids")) {
            notifyUuids.add(UUID.fromString(uuid));
        }
        this.notifyUuidList = notifyUuids;
        // One link at a time is kept.
        closeGatt(this.gatt);
        emitConnectionState("connecting", "");
        this.gatt = device.connectGatt(this.context, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
        result.success(null);
    }

    /** Subscribes the notify characteristic at notifyIndex, or asks for the MTU once all are. */
    public static void continueSetup(BleBridge bridge, BluetoothGatt gatt) {
        if (bridge.notifyIndex >= bridge.notifyUuidList.size()) {
            if (!gatt.requestMtu(REQUESTED_MTU)) {
                bridge.failConnection("无法协商 GATT MTU");
            }
            return;
        }
        UUID uuid = bridge.notifyUuidList.get(bridge.notifyIndex);
        BluetoothGattService service = gatt.getService(bridge.serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        BluetoothGattDescriptor ccc = characteristic == null ? null : characteristic.getDescriptor(CCC_UUID);
        if (ccc == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            bridge.failConnection("订阅 " + uuid + " 失败");
            return;
        }
        byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        boolean started;
        if (Build.VERSION.SDK_INT >= 33) {
            started = gatt.writeDescriptor(ccc, value) == BluetoothGatt.GATT_SUCCESS;
        } else {
            started = ccc.setValue(value) && gatt.writeDescriptor(ccc);
        }
        if (!started) {
            bridge.failConnection("订阅 " + uuid + " 失败");
        }
    }

    public void write(byte[] bytes, MethodChannel.Result result) {
        BluetoothGatt current = this.gatt;
        BluetoothGattService service = current == null ? null : current.getService(this.serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(this.writeUuid);
        if (characteristic == null) {
            result.error("NOT_CONNECTED", "蓝牙未连接", null);
            return;
        }
        if (this.pendingWriteResult != null) {
            result.error("WRITE_BUSY", "上一次写入尚未完成", null);
            return;
        }
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        // Set before writing: onCharacteristicWrite may come before writeCharacteristic returns.
        this.pendingWriteResult = result;
        int status;
        if (Build.VERSION.SDK_INT >= 33) {
            status = current.writeCharacteristic(characteristic, bytes, writeType);
        } else {
            characteristic.setWriteType(writeType);
            status = characteristic.setValue(bytes) && current.writeCharacteristic(characteristic)
                ? BluetoothGatt.GATT_SUCCESS
                : BluetoothGatt.GATT_FAILURE;
        }
        if (status != BluetoothGatt.GATT_SUCCESS && this.pendingWriteResult == result) {
            this.pendingWriteResult = null;
            result.error("WRITE_FAILED", "无法开始写入 (" + status + ")", null);
        }
    }

    public void failConnection(String message) {
        closeGatt(this.gatt);
        emitConnectionState("failed", message);
    }

    /**
     * Closes a GATT. When it is the current one the link is gone: a write still waiting is
     * answered with DISCONNECTED (kind 17).
     */
    public void closeGatt(BluetoothGatt closing) {
        if (closing == null) {
            return;
        }
        try {
            closing.close();
        } catch (SecurityException ignored) {
            // Without the connect permission the system drops the client on its own.
        }
        if (closing != this.gatt) {
            return;
        }
        this.gatt = null;
        MethodChannel.Result pending = this.pendingWriteResult;
        if (pending != null) {
            this.pendingWriteResult = null;
            this.mainHandler.post(new DispatchTask(17, pending));
        }
    }

    public static void emitState(BleBridge bridge, String state) {
        bridge.emitConnectionState(state, "");
    }

    public void emitConnectionState(String state, String message) {
        emit(MapsKt.mapOf(new Pair[]{
            new Pair<>("type", "connectionState"),
            new Pair<>("state", state),
            new Pair<>("message", message)}));
    }

    public static void onCharacteristicData(BleBridge bridge, UUID uuid, byte[] value) {
        bridge.emit(MapsKt.mapOf(new Pair[]{
            new Pair<>("type", "data"),
            new Pair<>("uuid", uuid.toString()),
            new Pair<>("value", value)}));
    }

    /** Sends an event on the main thread, where the GATT callbacks are not. */
    public void emit(Map<String, ?> event) {
        this.mainHandler.post(() -> {
            EventChannel.EventSink sink = this.eventSink;
            if (sink != null) {
                sink.success(event);
            }
        });
    }
}
