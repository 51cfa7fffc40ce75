package app.device

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import app.plugin.AudioCompat
import app.tasks.DispatchTask
import java.util.ArrayDeque
import kotlin.math.max

/** Writes queued PCM audio to an AudioTrack on a dedicated daemon thread. */
internal class AudioWriter(context: Context, @JvmField val listener: AudioErrorHandler) {
    /**
     * Looked up once from the constructor's context and used for every focus request and abandon
     * in this class.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The lock guards queue and pendingBytes; pendingBytes is the running byte total of the frames
     * in queue, kept in step by enqueue and reset by stop.
     */
    @JvmField val lock = Object(); @JvmField val queue = ArrayDeque<PcmChunk>(); @JvmField var pendingBytes = 0
    @Volatile @JvmField var running = false; @Volatile @JvmField var stopped = false; @Volatile @JvmField var volumePercent = 0
    @JvmField var focusGranted = false; @JvmField var paused = false; private var track: AudioTrack? = null
    private var sampleRate = 0; private var channels = 0; private var focusRequest: AudioFocusRequest? = null
    /**
     * Starts at construction as a daemon, so it never keeps the process alive on its own.
     */
    private val thread = Thread({ runLoop() }, "jieli-audio-writer").apply { isDaemon = true; start() }
    private val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change -> when (change) {
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> paused = true
        AudioManager.AUDIOFOCUS_GAIN -> { paused = false; synchronized(lock) { lock.notifyAll() } }
        // Permanent loss sets stopped, after which enqueue rejects every new frame.
        AudioManager.AUDIOFOCUS_LOSS -> { stopped = true; synchronized(lock) { lock.notifyAll() } }
        else -> Unit
    } }
    /**
     * Clamps first, so 150 becomes 100 and -5 becomes 0, then reapplies it to any open track at
     * full scale.
     */
    fun updateVolume(percent: Int) { volumePercent = percent.coerceIn(0, 100); setVolume(1f) }
    fun enqueue(frame: PcmChunk): Boolean = synchronized(lock) {
        if (running || stopped) return false; var size = pendingBytes
        // Drops the oldest frames until the new one fits the byte cap; if the queue empties first,
        // the loop stops and the check below rejects the frame.
        while (size + frame.bytes.size > BuildConfig.AUDIO_QUEUE_MAX_BYTES) { val dropped = queue.pollFirst() ?: break; size -= dropped.bytes.size }
        // A rejected frame still leaves the dropped ones gone, so pendingBytes is saved as the
        // reduced size.
        if (queue.size >= BuildConfig.AUDIO_QUEUE_MAX_FRAMES || size + frame.bytes.size > BuildConfig.AUDIO_QUEUE_MAX_BYTES) { pendingBytes = size; return false }
        queue.addLast(frame); pendingBytes = size + frame.bytes.size; lock.notifyAll(); true
    }
    /**
     * Clears the queue and wakes waiters under the lock, then tears down the track and waits at
     * most 500 ms for the writer thread.
     */
    fun stop() { synchronized(lock) { running = true; stopped = true; queue.clear(); pendingBytes = 0; lock.notifyAll() }; releaseTrack(); runCatching { thread.join(500) } }
    private fun runLoop() = DispatchTask(21, this).run()
    /**
     * Scale multiplies the stored percent, for example 50 percent at scale 1 gives 0.5, and the
     * result is clamped to 0..1.
     */
    fun setVolume(scale: Float) { runCatching { track?.setVolume((volumePercent / 100f * scale).coerceIn(0f, 1f)) } }
    /**
     * A track with the same rate and channel count is reused; otherwise the old one is released,
     * which also gives up focus, and focus is requested again.
     */
    fun openTrack(rate: Int, channelCount: Int): AudioTrack { track?.takeIf { sampleRate == rate && channels == channelCount }?.let { return it }; releaseTrack()
        val focus = if (Build.VERSION.SDK_INT >= 26) audioManager.requestAudioFocus(AudioCompat.newFocusRequestBuilder().setAudioAttributes(audioAttributes).setOnAudioFocusChangeListener(focusListener).build().also { focusRequest = it })
        else @Suppress("DEPRECATION") audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw IllegalStateException("Audio focus was not granted"); val mask = if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val format = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(rate).setChannelMask(mask).build()
        val minimum = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT); if (minimum <= 0) throw IllegalStateException("Invalid AudioTrack buffer size: $minimum")
        // At least 80 ms of 16-bit PCM
        val bufferSize = max(minimum, channelCount * 2 * rate * 80 / 1000)
        // For 16000 Hz mono the 80 ms floor is 1*2*16000*80/1000 = 2560 bytes, used unless the
        // platform minimum is larger.
        val builder = AudioTrack.Builder().setAudioAttributes(audioAttributes).setAudioFormat(format).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(bufferSize)
        if (Build.VERSION.SDK_INT >= 26) AudioCompat.configureTrackBuilder(builder); val next = builder.build()
        if (next.state != AudioTrack.STATE_INITIALIZED) { next.release()
            // A track that fails to initialize is released and focus is given back before
            // throwing, so a failed open holds nothing.
            if (Build.VERSION.SDK_INT >= 26) { focusRequest?.let { AudioCompat.abandonFocusRequest(audioManager, it) }; focusRequest = null }
            else @Suppress("DEPRECATION") audioManager.abandonAudioFocus(focusListener)
            throw IllegalStateException("AudioTrack failed to initialize") }
        // Fields are set only after a successful build, so the reuse check above matches just a
        // working track.
        track = next; sampleRate = rate; channels = channelCount; setVolume(1f); next.play(); return next
    }
    fun releaseTrack() { val current = track; track = null; sampleRate = 0; channels = 0
        // Each teardown call is wrapped separately so one failure does not skip the rest; focus is
        // abandoned even when no track was open.
        if (current != null) { runCatching { current.pause() }; runCatching { current.flush() }; runCatching { current.stop() }; runCatching { current.release() } }
        if (Build.VERSION.SDK_INT >= 26) { focusRequest?.let { AudioCompat.abandonFocusRequest(audioManager, it) }; focusRequest = null }
        else @Suppress("DEPRECATION") audioManager.abandonAudioFocus(focusListener) }
    /**
     * While paused with focusGranted set, focus is requested again unless the volume is zero and
     * the frame's first byte is 0x03.
     */
    private fun step(frame: ByteArray) { if (paused && focusGranted && (volumePercent > 0 || frame[0].toInt() != 0x03)) audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        val active = track; if (!paused || !focusGranted || frame[0].toInt() == 0x04 || active == null) return
        val minimum = max(1, AudioTrack.getMinBufferSize(active.sampleRate, active.channelConfiguration, active.audioFormat))
        // Playback resumes only when twice the track's frame buffer size is within the minimum
        // buffer size times the high-water multiplier.
        if (active.bufferSizeInFrames * 2 <= minimum * BuildConfig.AUDIO_PAUSE_HIGH_WATER_MULTIPLIER) { paused = false; active.play() } }
}
