package app.device;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import events.EventQueue;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.view.TextureRegistry;

import java.util.ArrayDeque;
import java.util.Map;

/**
 * One Jieli live player: H.264 and MJPEG frames drawn on a Flutter texture by a decoder thread, PCM
 * played by an AudioWriter, and events sent on reclink/jieli_player/events/{playerId}.
 */
public final class VideoPlayer {
    public static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public final long playerId;
    public final int width;
    public final int height;
    public final TextureRegistry.SurfaceTextureEntry textureEntry;
    public final SurfaceTexture surfaceTexture;
    public final Surface surface;
    public final HandlerThread decoderThread;
    public final Handler handler;
    public final AudioWriter audio;
    /** Decoder state, touched only on the decoder thread. */
    public MediaCodec codec;
    public final ArrayDeque<FrameDecodeTask> pendingFrames = new ArrayDeque<>();
    public final ArrayDeque<Integer> freeInputBuffers = new ArrayDeque<>();
    public boolean firstFrameSent;
    /** Guards the latest MJPEG frame waiting to be drawn. */
    public final Object lock = new Object();
    public byte[] pendingFrameBytes;
    public boolean drainScheduled;
    public volatile boolean released;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final EventChannel events;
    private final EventQueue eventQueue = new EventQueue();

    public VideoPlayer(long playerId, int width, int height, Context context, BinaryMessenger messenger, TextureRegistry textures) {
        this.playerId = playerId;
        this.width = width;
        this.height = height;
        textureEntry = textures.createSurfaceTexture();
        surfaceTexture = textureEntry.surfaceTexture();
        surfaceTexture.setDefaultBufferSize(width, height);
        surface = new Surface(surfaceTexture);
        decoderThread = new HandlerThread("jieli-player-" + playerId);
        decoderThread.start();
        handler = new Handler(decoderThread.getLooper());
        audio = new AudioWriter(context, this::sendError);
        audio.updateVolume(100);
        events = new EventChannel(messenger, "reclink/jieli_player/events/" + playerId);
        events.setStreamHandler(eventQueue);
    }

    /** Keeps only the newest MJPEG frame; one drain task runs until none is left. */
    public void setPendingFrame(byte[] bytes) {
        synchronized (lock) {
            if (released) {
                return;
            }
            pendingFrameBytes = bytes;
            if (drainScheduled) {
                return;
            }
            drainScheduled = true;
        }
        handler.post(new CodecTask(this, 2));
    }

    /** Drops the waiting MJPEG frame, the queued H.264 input and the queued audio. */
    public void flush() {
        synchronized (lock) {
            pendingFrameBytes = null;
        }
        handler.post(new CodecTask(this, 0));
        synchronized (audio.lock) {
            audio.queue.clear();
            audio.pendingBytes = 0;
            // The writer flushes its track before the next chunk.
            audio.paused = true;
        }
    }

    /** Volume in percent, 0 to 100. */
    public void setVolume(int volume) {
        audio.updateVolume(volume);
    }

    public void queueAudioPcm(long sequence, byte[] bytes, int sampleRate, int channelCount) {
        // A full queue or a stopped writer drops the chunk, as live audio can't wait.
        audio.enqueue(new PcmChunk(sequence, bytes, sampleRate, channelCount));
    }

    /** Stops audio and events at once; the decoder thread then frees the codec, surface and texture. */
    public void release() {
        synchronized (lock) {
            if (released) {
                return;
            }
            released = true;
            pendingFrameBytes = null;
        }
        audio.stop();
        events.setStreamHandler(null);
        mainHandler.post(() -> {
            eventQueue.sink = null;
            eventQueue.pending.clear();
        });
        handler.post(new CodecTask(this, 1));
    }

    /** Delivers an event on the main thread, or keeps it until the Dart side listens. */
    public void sendEvent(Map<String, ?> event) {
        mainHandler.post(() -> {
            if (released) {
                return;
            }
            if (eventQueue.sink != null) {
                eventQueue.sink.success(event);
            } else {
                eventQueue.pending.add(event);
            }
        });
    }

    public void sendError(String code, String message) {
        sendEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{
            new kotlin.Pair<>("event", "error"),
            new kotlin.Pair<>("code", code),
            new kotlin.Pair<>("message", message)}));
    }

    /** Stops and frees the H.264 decoder. Runs on the decoder thread. */
    public void resetCodec() {
        MediaCodec current = codec;
        codec = null;
        pendingFrames.clear();
        freeInputBuffers.clear();
        if (current == null) {
            return;
        }
        try {
            current.stop();
        } catch (Throwable ignored) {
        }
        try {
            current.release();
        } catch (Throwable ignored) {
        }
    }
}
