// Stand-in for appcompat's drawable tinting (ResourceManagerInternal.tintDrawable).
package h;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import G0.W_2;

public final class o_2 {
    private o_2() {
    }

    /** Applies the set tint list/mode (mode defaults to SRC_IN) for state, or clears the filter. */
    public static void c(Drawable drawable, W_2 tint, int[] state) {
        if (tint.c || tint.d) {
            ColorStateList list = tint.c ? tint.a : null;
            PorterDuff.Mode mode = tint.d ? tint.b : PorterDuff.Mode.SRC_IN;
            drawable.setColorFilter(list == null || mode == null ? null
                    : new PorterDuffColorFilter(list.getColorForState(state, Color.TRANSPARENT), mode));
        } else {
            drawable.clearColorFilter();
        }
    }
}
