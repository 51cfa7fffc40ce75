// Stand-in for share_plus's ShareSuccessManager: the share's pending result.
package dev.fluttercommunity.plus.share;

import android.content.Intent;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * share_plus's outcome manager. One share waits at a time: {@link #callback} is its pending result
 * and {@link #isCalledBack} is true while no result waits. The chooser's activity result (request
 * 22643) answers it with the target SharePlusPendingIntent reported, or with {@link #UNAVAILABLE}
 * when none was.
 */
public final class ShareSuccessManager {
    public static final int REQUEST_CODE = 22643;
    public static final String UNAVAILABLE = "dev.fluttercommunity.plus/share/unavailable";

    /** The chosen target's flattened component name, set by the receiver; "" until one arrives. */
    private static volatile String chosen = "";

    public MethodChannel.Result callback;
    public final AtomicBoolean isCalledBack = new AtomicBoolean(true);

    public static void choose(String component) {
        chosen = component;
    }

    /** Takes result as the pending one; answers it with an error when an earlier share still waits. */
    public boolean begin(MethodChannel.Result result) {
        if (!isCalledBack.compareAndSet(true, false)) {
            result.error("Share callback error",
                    "an earlier share is still waiting for its outcome", null);
            return false;
        }
        chosen = "";
        callback = result;
        return true;
    }

    /** Drops the pending result after the share failed (the caller answers it). */
    public void clear() {
        callback = null;
        isCalledBack.set(true);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (isCalledBack.compareAndSet(false, true) && callback != null) {
            String target = chosen;
            callback.success(target.isEmpty() ? UNAVAILABLE : target);
            callback = null;
        }
        return true;
    }
}
