// Stand-in for media3's Util device debug info.
package core;

import android.os.Build;

public final class Constants {
    public static final String DEVICE_INFO = Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", "
            + Build.VERSION.SDK_INT;

    private Constants() {
    }
}
