// Stand-in for media3's ExoPlayer implementation: context, audio session holder, play-when-ready updates.
package player;

import android.content.Context;

import app.plugin.AudioSessionHolder;

public abstract class PlayerCore {
    public Context context;
    public AudioSessionHolder sessionHolder;

    public abstract void update(int reason, boolean playWhenReady);
}
