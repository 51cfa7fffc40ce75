// Stand-in for emoji2's font request metadata loader: lock, callback, context and font fetch.
package app.tasks;

import android.content.Context;

import fonts.FontResult;
import support.MetadataLoaderCallback;

public abstract class FontLoader {
    public final Object lock = new Object();
    public MetadataLoaderCallback callback;
    public FontProviderHelper helper;
    public Context context;

    public abstract FontResult fetchFonts();

    /** Drops the callback so nothing more is delivered. */
    public void cleanup() {
        synchronized (lock) {
            callback = null;
        }
    }
}
