// Stand-in for androidx core's ViewCompat.saveAttributeDataForStyleable.
package w;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public final class v_2 {
    private v_2() {
    }

    public static void c(View view, Context context, int[] styleable, AttributeSet attrs, TypedArray values,
            int defStyleAttr) {
        if (Build.VERSION.SDK_INT >= 29) {
            view.saveAttributeDataForStyleable(context, styleable, attrs, values, defStyleAttr, 0);
        }
    }
}
