// Stand-in for a media3 held lock manager (wake/Wi-Fi lock) and asset loader factory.
package platform;

import android.os.Looper;

import app.plugin.MediaPeriodHolder;
import app.plugin.Player;

public abstract class NetworkState {
    public Object heldLock;

    public abstract Player.Loader create(MediaPeriodHolder item, Looper looper, Player player, Object listener);
}
