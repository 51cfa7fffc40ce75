// Stand-in for media3's handler wrapper: posts to its handler.
package core;

import android.os.Handler;

public class LoopHandler {
    public Handler handler;

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
