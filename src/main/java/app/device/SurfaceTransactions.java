/*
 * Static helper that gives a SurfaceControl transaction to an attached surface control, which
 * applies it with its next drawn frame.
 */
package app.device;

import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public abstract class SurfaceTransactions {

    public static void applyOnDraw(final AttachedSurfaceControl surfaceControl,
                                   final SurfaceControl.Transaction transaction) {
        surfaceControl.applyTransactionOnDraw(transaction);
    }
}
