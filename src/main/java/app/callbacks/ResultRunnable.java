package app.callbacks;

import android.bluetooth.BluetoothGatt;

import app.tasks.TextFormatter;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a pending BLE write on the main thread with its GATT status: 0 (GATT_SUCCESS) succeeds
 * with no value, any other status fails with code WRITE_FAILED and the status in the message.
 */
public final class ResultRunnable implements Runnable {

    public final int status;
    public final MethodChannel.Result pending;

    public ResultRunnable(int status, MethodChannel.Result pending) {
        this.status = status;
        this.pending = pending;
    }

    @Override
    public final void run() {
        if (this.status == BluetoothGatt.GATT_SUCCESS) {
            this.pending.success(null);
        } else {
            this.pending.error("WRITE_FAILED", TextFormatter.wrap(this.status, "GATT 写入失败 (", ")"), null);
        }
    }
}
