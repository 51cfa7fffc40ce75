/*
 * Drives a BLE GATT connection through its setup stages for BleBridge. A clean connect starts
 * service discovery. Discovery checks that the expected service, the write characteristic and
 * every notify characteristic exist, then resets notifyIndex and hands over to
 * BleBridge.continueSetup. Each successful descriptor write advances notifyIndex and calls
 * continueSetup again, and a successful MTU change reports the connection ready. Any failed step
 * goes to failConnection with a message naming the stage and status. Notifications from both
 * callback variants reach BleBridge.onCharacteristicData, and a write completion answers the
 * single pending Flutter result.
 */
package app.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import app.callbacks.ResultRunnable;
import app.tasks.TextFormatter;
import kotlin.jvm.internal.Intrinsics;

public final class GattCallback extends BluetoothGattCallback {

    public final BleBridge client;

    public GattCallback(BleBridge ble) {
        this.client = ble;
    }

    /** 特征值发生变化 */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt callbackGatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        Intrinsics.checkNotNullExpressionValue(uuid, "getUuid(...)");
        // This older callback reads the value from the characteristic object, which may be null;
        // an empty array is substituted so the data handler always receives a non-null array.
        byte[] value = characteristic.getValue();
        if (value == null) {
            value = new byte[0];
        }
        BleBridge.onCharacteristicData(this.client, uuid, value);
    }

    /** 特征值写入 */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt callbackGatt, BluetoothGattCharacteristic characteristic, int status) {
        MethodChannel.Result pending = this.client.pendingWriteResult;
        if (pending == null) {
            return;
        } else {
            // The pending result is cleared before posting, so a later write callback with no new
            // pending result returns early instead of answering the same result twice.
            this.client.pendingWriteResult = null;
            this.client.mainHandler.post(new ResultRunnable(status, pending));
            return;
        }
    }

    /** 连接状态变化 */
    @Override
    public final void onConnectionStateChange(BluetoothGatt callbackGatt, int status, int newState) {
        // Service discovery starts only on a clean connect.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            BleBridge.emitState(this.client, "discovering");
            // Discovery is not attempted without the connect permission, and a false return from
            // discoverServices fails the connection here rather than waiting for a callback.
            if (!this.client.hasConnectPermission() || !callbackGatt.discoverServices()) {
                this.client.failConnection("无法开始发现 GATT 服务");
            }
            return;
        }
        // The gatt is always closed on a disconnect. A successful status gives an empty reason;
        // otherwise the status goes into the message.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.client.closeGatt(callbackGatt);
            this.client.emitConnectionState("disconnected", status == BluetoothGatt.GATT_SUCCESS ? "" : TextFormatter.wrap(status, "GATT 已断开 (", ")"));
        } else {
            // Any other state reaching this branch, such as connected with a non-success status,
            // counts as a failed connection with the status in the message.
            this.client.failConnection("GATT 连接失败 (" + status + ")");
        }
    }

    /** 描述符写入 */
    @Override
    public final void onDescriptorWrite(BluetoothGatt callbackGatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.client.failConnection("订阅 " + descriptor.getCharacteristic().getUuid() + " 失败 (" + status + ")");
            return;
        } else {
            BleBridge ble = this.client;
            // continueSetup is re-entered with notifyIndex one higher, so each successful
            // descriptor write moves subscription setup on by one step.
            ble.notifyIndex++;
            BleBridge.continueSetup(this.client, callbackGatt);
            return;
        }
    }

    /** MTU 大小变化 */
    @Override
    public final void onMtuChanged(BluetoothGatt callbackGatt, int mtu, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.client.failConnection("协商 GATT MTU 失败 (" + status + ")");
            return;
        } else {
            // Successful MTU negotiation is the point where the connection is reported ready; for
            // example, mtu 247 gives the detail text "GATT MTU 247".
            this.client.emitConnectionState("ready", "GATT MTU " + mtu);
        }
    }

    /** 发现 GATT 服务：确认服务、写入特征和全部通知特征都存在后开始订阅 */
    @Override
    public final void onServicesDiscovered(BluetoothGatt callbackGatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.client.failConnection("发现 GATT 服务失败 (" + status + ")");
            return;
        }
        UUID serviceUuid = this.client.serviceUuid;
        BluetoothGattService found;
        // A null serviceUuid is treated as a missing service, so getService is never called with
        // null; writeUuid below is handled the same way.
        if (serviceUuid != null) {
            found = callbackGatt.getService(serviceUuid);
        } else {
            found = null;
        }
        BluetoothGattService service = found;
        if (service == null) {
            this.client.failConnection("设备未提供预期服务 A0");
        } else {
            UUID writeUuid = this.client.writeUuid;
            BluetoothGattCharacteristic writeCharacteristic;
            if (writeUuid != null) {
                writeCharacteristic = service.getCharacteristic(writeUuid);
            } else {
                writeCharacteristic = null;
            }
            if (writeCharacteristic == null) {
                this.client.failConnection("设备未提供写入特征 A2");
            } else {
                Iterable notifyUuids = this.client.notifyUuidList;
                // An unset notify list fails like a missing characteristic. An empty one skips the
                // check, and setup still continues.
                if (notifyUuids == null) {
                    this.client.failConnection("设备未提供通知特征 A1/A3");
                    return;
                }
                // The notify list is cast to Collection for the emptiness check, so at run time it
                // must be a Collection.
                if (!((Collection) notifyUuids).isEmpty()) {
                    Iterator iterator = notifyUuids.iterator();
                    while (iterator.hasNext()) {
                        UUID notifyUuid = (UUID) iterator.next();
                        // The first notify UUID the service lacks fails the connection and ends
                        // the callback, so subscribing starts only when all are present.
                        if (service.getCharacteristic(notifyUuid) == null) {
                            this.client.failConnection("设备未提供通知特征 A1/A3");
                            return;
                        }
                    }
                }
                // Subscriptions begin at the first notify characteristic; without this reset, an
                // earlier setup's count would be carried over.
                this.client.notifyIndex = 0;
                this.client.emitConnectionState("subscribing", "");
                BleBridge.continueSetup(this.client, callbackGatt);
            }
        }
    }

    /** 特征值发生变化（带值回调） */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt callbackGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID uuid = characteristic.getUuid();
        Intrinsics.checkNotNullExpressionValue(uuid, "getUuid(...)");
        // The newer callback variant passes the value directly, so no null fallback is applied.
        BleBridge.onCharacteristicData(this.client, uuid, value);
    }
}
