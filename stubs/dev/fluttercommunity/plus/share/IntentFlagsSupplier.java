// Stand-in for share_plus's lazily computed PendingIntent flags.
package dev.fluttercommunity.plus.share;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Supplies the chooser callback's PendingIntent flags: mutable from API 31, so the system can add
 * the chosen component to its intent.
 */
public final class IntentFlagsSupplier implements kotlin.jvm.functions.Function0<Integer> {
    @Override
    public Integer invoke() {
        return Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
    }
}
