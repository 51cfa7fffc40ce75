/*
 * Forwards BLE scan results to the BleBridge it holds, sending batched and single results through
 * the same static handler. A scan failure ends the scan on the bridge side and reports it to
 * listeners as a scanFinished event.
 */
package app.device;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

import kotlin.Pair;

/** BLE 扫描回调：把扫描结果交给 BleBridge 处理。 */
public final class BleScanCallback extends ScanCallback {

    public final BleBridge client;

    public BleScanCallback(BleBridge ble) {
        this.client = ble;
    }

    /** 扫描结果批量 */
    @Override
    public final void onBatchScanResults(List results) {
        for (ScanResult result : (List<ScanResult>) results) {
            BleBridge.onScanResult(this.client, result);
        }
    }

    /** 扫描失败 */
    @Override
    public final void onScanFailed(int errorCode) {
        this.client.scanning = false;
        // Removing the timeout task stops it from firing later for a scan that has already ended.
        this.client.mainHandler.removeCallbacks(this.client.scanTimeoutTask);
        this.client.emit(kotlin.collections.MapsKt.mapOf(new Pair<>("type", "scanFinished")));
    }

    /** 扫描结果 */
    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        BleBridge.onScanResult(this.client, result);
    }
}
