package app.callbacks;

import app.tasks.TextFormatter;

/**
 * Answers a pending BLE write on the main thread with its GATT status: 0 (GATT_SUCCESS) succeeds
 * with no value, any other status fails with code WRITE_FAILED and the status in the message.
 */
public final class ResultRunnable implements Runnable {

    public final int status;
    public final s1.i_2 pending;

    public ResultRunnable(int status, s1.i_2 pending) {
        this.status = status;
        this.pending = pending;
    }

    @Override
    public final void run() {
        if (this.status == 0) {
            this.pending.c(null);
        } else {
            this.pending.a("WRITE_FAILED", TextFormatter.wrap(this.status, "GATT 写入失败 (", ")"), null);
        }
    }
}
