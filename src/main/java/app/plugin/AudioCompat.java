package app.plugin;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;

/** The API 26 audio calls, kept apart so older devices never load them. */
public final class AudioCompat {

    private AudioCompat() {
    }

    /** Transient focus, as the pre-26 request asks for. */
    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /** Live audio favours latency over power. */
    public static void configureTrackBuilder(AudioTrack.Builder builder) {
        builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }

    public static void abandonFocusRequest(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }
}
