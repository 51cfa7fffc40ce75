/*
 * Turns each instance into a small callback for one of many unrelated interfaces. Each instance
 * pairs a kind code with a target. Every callback casts target to the type its own use expects, so
 * a relay built for one interface fails with ClassCastException if called through another. The
 * kind picks the branch in e and b, and the two typed constructors set it to 2 and 9. The largest
 * path is onEvent, which turns libVLC MediaPlayer events into maps for a Flutter EventChannel,
 * while reply unwraps a Flutter key event answer and passes on the handled flag.
 */
package app.bridge;

import C0.G_2;

import G0.A0_2;
import G0.b0;
import G0.u0_2;

import H.O_2;
import H.S_2;
import H.g0_2;

import O.V_2;
import O.X_2;
import O.n0_2;

import android.util.Log;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;

public final class PlayerEventRelay implements L.v_2, K.j_2, K.f_2, n0_2, S.f_2, Y.g_2, MediaPlayer.EventListener, BasicMessageChannel.Reply {
    // Selects which callback body runs where several uses share one interface method.
    public final int kind;
    /**
     * Held as Object and cast in each callback; for reply it is itself a PlayerEventRelay whose
     * own target is the key event response handler.
     */
    public final Object target;

    public PlayerEventRelay(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object obj) {
        ((A0_2) this.target).e((G0.X_2) obj);
    }

    @Override
    public void a(g0_2 parameters) {
        // The owner is field f of the V_2 target; requireNonNull throws before anything is
        // forwarded when it is unset.
        X_2 owner = ((V_2) this.target).f;
        Objects.requireNonNull(owner);
        owner.f.getClass();
        // A null argument is replaced by g0_2.a(null, -9223372036854775807L) so owner.e.c never
        // receives null; a non-null value passes through unchanged.
        g0_2 resolved = parameters != null ? parameters : g0_2.a(parameters, -9223372036854775807L);
        owner.e.c(resolved);
    }

    @Override
    public long c(long timeUs) {
        Y.t_2 metadata = (Y.t_2) this.target;
        // Multiplies timeUs by field e in long arithmetic, divides by 1000000, and hands the
        // result to K.G_2.h with bounds 0 and j − 1; for example e = 1000 and timeUs = 2500000
        // give 2500.
        return K.G_2.h((metadata.e * timeUs) / 1000000, 0L, metadata.j - 1);
    }

    @Override
    public void e(long presentationTimeUs, K.t_2 data) {
        // Kind 0 routes to Y.b_2.d and every other kind to Y.b_2.e, both with the c field of the
        // G_2 target.
        switch (this.kind) {
            case 0:
                Y.b_2.d(presentationTimeUs, data, ((G_2) this.target).c);
                break;
            default:
                Y.b_2.e(presentationTimeUs, data, ((G_2) this.target).c);
                break;
        }
    }

    @Override
    public int d(Object obj) {
        H.r format = (H.r) this.target;
        S.a_2 codecInfo = (S.a_2) obj;
        // Returns 1 when the codec info accepts the format, 0 when it does not, and -1 when the
        // check throws S.e.
        try {
            return codecInfo.b(format) ? 1 : 0;
        } catch (S.e unused) {
            return -1;
        }
    }

    @Override
    public void reply(Object obj) {
        // A null reply or a message without a readable boolean handled field leaves handled false;
        // the JSON error is only logged, and the handler is still told the result.
        boolean handled = false;
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException exception) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + exception);
            }
        }
        ((KeyEventChannel.EventResponseHandler) ((PlayerEventRelay) this.target).target).onFrameworkResponse(handled);
    }

    @Override
    public void b(Object obj) {
        // Kind 2 only null-checks owner and listener through getClass(), kind 7 passes the target
        // to S_2.c, and any other kind, including the 9 set by the Q.a_2 constructor, stores the
        // target in field o of the Q.j_2 argument.
        switch (this.kind) {
            case 2:
                g1.g_2 listener = (g1.g_2) obj;
                b0 owner = (b0) this.target;
                owner.getClass();
                listener.getClass();
                break;
            case 7:
                ((S_2) obj).c((H.I_2) this.target);
                break;
            default:
                ((Q.j_2) obj).o = (O_2) this.target;
                break;
        }
    }

    @Override
    public void onEvent(AbstractVLCEvent abstractVLCEvent) {
        IMedia.Stats stats;
        MediaPlayer.Event event = (MediaPlayer.Event) abstractVLCEvent;
        rec.link.vlc.PlayerSession player = (rec.link.vlc.PlayerSession) this.target;
        // Events are dropped once the player is disposed or while it has no media player.
        if (player.disposed || player.mediaPlayer == null) {
            return;
        }
        HashMap eventData = new HashMap();
        IMedia.VideoTrack currentVideoTrack = player.mediaPlayer.getCurrentVideoTrack();
        // Without a current video track the stored video size is reported instead, and
        // updateVideoSize is skipped.
        int width = currentVideoTrack == null ? player.videoWidth : currentVideoTrack.width;
        int height = currentVideoTrack == null ? player.videoHeight : currentVideoTrack.height;
        // The track size is read for every event, so updateVideoSize runs even for event types the
        // switch later drops.
        if (currentVideoTrack != null) {
            player.updateVideoSize(width, height);
        }
        switch (event.type) {
            case MediaPlayer.Event.EncounteredError /* 266 */:
                eventData.put("event", "error");
                eventData.put("code", "vlc_media_error");
                eventData.put("message", "libVLC encountered a media playback error");
                break;
            case MediaPlayer.Event.Buffering /* 259 */:
            case MediaPlayer.Event.TimeChanged /* 267 */:
                eventData.put("event", event.type == MediaPlayer.Event.Buffering ? "buffering" : "timeChanged");
                player.putPlayback(eventData, width, height);
                // Buffering reports libVLC's buffering percentage, while TimeChanged always
                // reports 100.0.
                eventData.put("buffer", event.type == MediaPlayer.Event.Buffering ? event.getBuffering() : 100.0d);
                eventData.put("isPlaying", Boolean.valueOf(player.mediaPlayer.isPlaying()));
                if (event.type == MediaPlayer.Event.TimeChanged) {
                    MediaPlayer mediaPlayer = player.mediaPlayer;
                    Boolean mediaActivity = null;
                    // The media from getMedia is released in the finally block, which also runs on
                    // both break paths.
                    IMedia media = mediaPlayer == null ? null : mediaPlayer.getMedia();
                    try {
                        // Activity means more frames were displayed since the last check.
                        if (media != null && (stats = media.getStats()) != null) {
                            int displayedPictures = stats.displayedPictures;
                            // The count is updated after the comparison, so the next TimeChanged is
                            // measured against this count.
                            mediaActivity = Boolean.valueOf(displayedPictures > player.displayedPictures);
                            player.displayedPictures = displayedPictures;
                        }
                        if (mediaActivity != null) {
                            eventData.put("mediaActivity", mediaActivity);
                            break;
                        } else {
                            break;
                        }
                    } finally {
                        if (media != null) {
                            media.release();
                        }
                    }
                }
                break;
            case MediaPlayer.Event.Opening /* 258 */:
                eventData.put("event", "opening");
                break;
            case MediaPlayer.Event.Playing /* 260 */:
                // The rate in player.playbackRate is reapplied each time playback starts.
                if (player.mediaPlayer.getRate() != player.playbackRate) {
                    player.mediaPlayer.setRate(player.playbackRate);
                }
                eventData.put("event", "playing");
                player.putPlayback(eventData, width, height);
                break;
            case MediaPlayer.Event.Paused /* 261 */:
                eventData.put("event", "paused");
                break;
            case MediaPlayer.Event.Stopped /* 262 */:
                eventData.put("event", "stopped");
                break;
            case MediaPlayer.Event.EndReached /* 265 */:
                eventData.put("event", "ended");
                // The end event carries only position from getTime besides its name.
                eventData.put("position", Long.valueOf(player.mediaPlayer.getTime()));
                break;
            default:
                // Other event types produce no message, neither sent nor queued.
                return;
        }
        // Events are queued until a sink is attached.
        events.EventQueue sinkHolder = player.events;
        EventChannel.EventSink eventSink = (EventChannel.EventSink) sinkHolder.sink;
        if (eventSink != null) {
            eventSink.success(eventData);
        } else {
            ((ArrayList) sinkHolder.pending).add(eventData);
        }
    }

    /**
     * Sets kind to 2 so b runs its null-check branch; the u0_2 argument is not stored.
     */
    public PlayerEventRelay(b0 target, u0_2 unused) {
        this.kind = 2;
        this.target = target;
    }

    /**
     * Sets kind to 9, which b handles in its default branch by storing the O_2 target.
     */
    public PlayerEventRelay(Q.a_2 unused, O_2 target) {
        this.kind = 9;
        this.target = target;
    }
}
