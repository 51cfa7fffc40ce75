package app.device;

/** Build-time limits for the Jieli player's PCM queue, read by AudioWriter. */
public final class BuildConfig {
    /** Bytes of PCM the writer may hold queued: about 1.4 s of 48 kHz 16-bit stereo. */
    public static final int AUDIO_QUEUE_MAX_BYTES = 256 * 1024;
    /** Chunks the writer may hold queued. */
    public static final int AUDIO_QUEUE_MAX_FRAMES = 64;
    /** A paused track resumes once its buffer is at most this many minimum buffers. */
    public static final int AUDIO_PAUSE_HIGH_WATER_MULTIPLIER = 4;

    private BuildConfig() {
    }
}
