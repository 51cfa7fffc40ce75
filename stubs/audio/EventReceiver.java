// Stand-in for media3's audio-becoming-noisy receiver: the manager state and the player host it acts on.
package audio;

import android.content.BroadcastReceiver;

import player.PlayerHost;

public abstract class EventReceiver extends BroadcastReceiver {
    public ReceiverHolder state;
    public PlayerHost owner;
}
