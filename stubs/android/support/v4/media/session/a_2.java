// Stand-in for appcompat's AppCompatResources.getDrawable.
package android.support.v4.media.session;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class a_2 {
    private a_2() {
    }

    public static Drawable r(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
