// Stand-in for share_plus's SharePlusPendingIntent receiver.
package dev.fluttercommunity.plus.share;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Receives the chooser's pick (EXTRA_CHOSEN_COMPONENT) and hands it to share_plus's outcome manager. */
public class SharePlusPendingIntent extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Object chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (chosen instanceof ComponentName) {
            ShareSuccessManager.choose(((ComponentName) chosen).flattenToString());
        }
    }
}
