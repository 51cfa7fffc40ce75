// Stand-in for media3's audio-becoming-noisy receiver; the noisy broadcast runs DispatchTask kind 7 on its handler.
package audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;

import app.tasks.DispatchTask;
import player.PlayerHost;

public class EventReceiver extends BroadcastReceiver {
    public ReceiverHolder state;
    public PlayerHost owner;
    public Handler handler;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            handler.post(new DispatchTask(7, this));
        }
    }
}
