// Stand-in for a media3 transformer sequence player: its period list, position and current asset loader.
package app.plugin;

import android.graphics.Bitmap;

import collect.PeriodQueue;

public abstract class Player {
    public boolean released;
    public long durationMs;
    public Loader renderer;
    public boolean active;
    public int index;
    public int loops;
    public PeriodQueue periods;
    public platform.NetworkState state;
    public Object listener;

    public abstract void showBitmap(Bitmap bitmap);

    public abstract void stopPlayback();

    public abstract void onError(MediaException exception);

    /** The asset loader of the current period. */
    public interface Loader {
        void start();

        void release();
    }
}
