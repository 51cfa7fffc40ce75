// Stand-in for media3's network type observer: the listener reference and the observer holding the type.
package core;

import java.lang.ref.WeakReference;

public class NetworkTypeWatcher {
    public WeakReference<Object> listenerRef;
    public Monitor monitor;

    /** The observer; holds the last network type seen. */
    public static class Monitor {
        public int networkType;

        public int getNetworkType() {
            return networkType;
        }
    }
}
