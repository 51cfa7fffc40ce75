// Stand-in for media3's GL and log utilities.
package core;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.util.Log;

public final class CoreUtil {
    private CoreUtil() {
    }

    /** The default EGL display; throws when there is none. */
    public static EGLDisplay current() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new IllegalStateException("this device has no EGL display");
        }
        return display;
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
