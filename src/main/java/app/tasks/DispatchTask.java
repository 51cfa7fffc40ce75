/*
 * Runs one of many small deferred jobs on whatever thread executes it, picking the job from the
 * integer kind given at construction and casting the stored target to the type that job expects.
 * Many kinds make a single call on the target, while a few run longer bodies: loading emoji font
 * metadata, moving a player to its next media period, refreshing a bandwidth meter's network type
 * and country, accepting TCP connections, and draining a PCM queue into an AudioTrack until told
 * to stop. A kind paired with the wrong target fails with ClassCastException at the cast. Shared
 * state lives in the targets and is guarded by their own locks.
 */
package app.tasks;

import analytics.EventCollector;

import app.bridge.EventAction;
import app.bridge.PlayerEventRelay;

import app.device.AudioErrorHandler;
import app.device.AudioWriter;
import app.device.BleBridge;
import app.device.PcmChunk;
import app.device.PublicTunnel;
import app.device.Target;
import app.device.TcpGateway;
import app.device.WifiChannel;

import app.plugin.AudioSessionHolder;
import app.plugin.ForwardingTarget;
import app.plugin.MediaException;
import app.plugin.MediaPeriodHolder;
import app.plugin.MuxerErrorListener;
import app.plugin.MuxerState;
import app.plugin.PairTask;
import app.plugin.Player;
import app.plugin.PlayerRetryer;
import app.plugin.Stoppable;

import audio.EventReceiver;
import audio.IoUtils;
import audio.ReceiverHolder;

import bandwidth.BandwidthMeter;
import bandwidth.MeterCallback;
import bandwidth.SampleWindow;

import collect.PeriodQueue;

import core.Constants;
import core.CoreUtil;
import core.LoopHandler;
import core.NetworkTypeWatcher;

import emoji.GlyphRepository;

import fonts.FontResult;

import graphics.TypefaceFactory;

import items.ToolbarMenuItem;

import loader.EngineInit;

import menu.ToolbarMenuPresenter;

import platform.NetworkState;

import player.PlayerCore;
import player.PlayerHost;

import support.MetadataLoaderCallback;

import tracing.TraceHelper;

import video.Executor2;
import video.MultiInputGraph;
import video.PipelineTask;
import video.TraceLog;
import video.VideoPipeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Trace;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.window.SplashScreenView;

import androidx.appcompat.widget.Toolbar;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.MappedByteBuffer;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 26 have their own case and any other value falls to
     * the default branch.
     */
    public final int kind;
    /**
     * Object the selected job acts on; the type it must have depends on kind, and nothing checks
     * this before the cast in run().
     */
    public final Object target;

    /**
     * Pairs a kind with its target; no check is made that the two match.
     */
    public DispatchTask(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Reports that the muxer wrote no sample for longer than its maxDelayMs limit. It wraps an
     * IllegalStateException in a MediaException with code 7002 and passes it to the state's error
     * listener. The target is a PlayerEventRelay whose own target holds the MuxerState.
     */
    private final void notifyMuxerTimeout() {
        MuxerState state = (MuxerState) ((PlayerEventRelay) this.target).target;
        // Calling getClass() here only forces a NullPointerException if the state is null; the
        // same pattern recurs below.
        state.getClass();
        long delayMs = state.maxDelayMs;
        LinkedHashMap linkedHashMap = TraceLog.events;
        // Tracing is disabled, so the trace lock guards nothing to collect.
        synchronized (TraceLog.class) {
        }
        // For example, a maxDelayMs of 10000 yields "Abort: no output sample written in the last
        // 10000 milliseconds" followed by the fixed trace text.
        String format = String.format(Locale.US, "Abort: no output sample written in the last %d milliseconds. DebugTrace: \"%s\"", Long.valueOf(delayMs), "Tracing disabled");
        IllegalStateException illegalStateException = new IllegalStateException(format);
        MediaException mediaException = new MediaException("Muxer error", illegalStateException, 7002);
        MuxerErrorListener muxerErrorListener = state.errorListener;
        muxerErrorListener.getClass();
        muxerErrorListener.onError(mediaException);
    }

    private final void refreshCountryCode() {
        NetworkTypeWatcher watcher = (NetworkTypeWatcher) this.target;
        // When get() returns null, the whole refresh is skipped.
        MeterCallback callback = (MeterCallback) watcher.listenerRef.get();
        if (callback != null) {
            int type = watcher.monitor.getNetworkType();
            BandwidthMeter meter = callback.meter;
            synchronized (meter) {
                int previousType = meter.networkType;
                // Once a nonzero type has been recorded, later changes are ignored unless
                // resetOnTypeChange is set.
                if (previousType != 0 && !meter.resetOnTypeChange) {
                    return;
                }
                // Work happens only when the type changed or no country is known yet; otherwise
                // the meter is left untouched.
                if (previousType != type || meter.countryCode == null) {
                    meter.networkType = type;
                    // For types 1, 0 and 8, the new type is stored but the estimate and the
                    // samples are left as they are.
                    if (type == 1 || type == 0 || type == 8) {
                        return;
                    }
                    if (meter.countryCode == null) {
                        Context context = meter.context;
                        String deviceInfo = Constants.DEVICE_INFO;
                        String country;
                        TelephonyManager telephonyManager;
                        String networkCountryIso;
                        // The country comes from the telephony network's ISO code when a context
                        // and TelephonyManager exist and the code is non-empty, and from the
                        // default locale otherwise. It is looked up once and then kept.
                        if (context != null
                                && (telephonyManager = (TelephonyManager) context.getSystemService("phone")) != null
                                && !TextUtils.isEmpty(networkCountryIso = telephonyManager.getNetworkCountryIso())) {
                            country = MetadataLoaderCallback.normalizeCountry(networkCountryIso);
                        } else {
                            country = MetadataLoaderCallback.normalizeCountry(Locale.getDefault().getCountry());
                        }
                        meter.countryCode = country;
                    }
                    meter.bitrateEstimate = meter.initialEstimate(type);
                    meter.clock.getClass();
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Closes out the current sample before resetting, and elapsed time counts only
                    // while transfers are active. For example, sampleStartMs 1000, a current time
                    // of 1500 and two active transfers report 500 ms with sampleBytes; with no
                    // active transfers the reported time is 0.
                    meter.notifySample(meter.activeTransfers > 0 ? (int) (elapsedRealtime - meter.sampleStartMs) : 0, meter.sampleBytes, meter.bitrateEstimate);
                    // Restarts sampling from now and drops all totals and the window's samples, so
                    // later estimates use only traffic after the type change.
                    meter.sampleStartMs = elapsedRealtime;
                    meter.sampleBytes = 0L;
                    meter.totalBytes = 0L;
                    meter.totalElapsedMs = 0L;
                    SampleWindow sampleWindow = meter.samples;
                    sampleWindow.samples.clear();
                    sampleWindow.sortOrder = -1;
                    sampleWindow.nextIndex = 0;
                    sampleWindow.totalWeight = 0;
                    return;
                }
            }
        }
    }

    /**
     * Releases the wake lock stored in the NetworkState while holding the NetworkState's monitor;
     * a null lock is skipped.
     */
    private final void releaseWakeLock() {
        NetworkState networkState = (NetworkState) this.target;
        synchronized (networkState) {
            PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) networkState.heldLock;
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    /**
     * Works like releaseWakeLock but casts the same heldLock field to a WifiLock, so kind 10 only
     * works when that field holds a WifiLock; otherwise the cast throws.
     */
    private final void releaseWifiLock() {
        NetworkState networkState = (NetworkState) this.target;
        synchronized (networkState) {
            WifiManager.WifiLock wifiLock = (WifiManager.WifiLock) networkState.heldLock;
            if (wifiLock != null) {
                wifiLock.release();
            }
        }
    }

    /**
     * Writes queued PCM chunks to an AudioTrack on the calling thread, looping until the writer's
     * running flag becomes true and then releasing the track. Producers must call notify on
     * audioWriter.lock after queueing a chunk or setting a flag, because the loop waits on that
     * lock.
     */
    private final void playPcmLoop() {
        AudioWriter audioWriter = (AudioWriter) this.target;
        while (!audioWriter.running) {
            boolean resetRequested;
            boolean flushRequested;
            PcmChunk pcmChunk;
            synchronized (audioWriter.lock) {
                // Waits until the running flag is set, a chunk is queued or focusGranted is
                // raised. An interrupt ends the wait only if running was set; otherwise the loop
                // waits again.
                while (!audioWriter.running && audioWriter.queue.isEmpty() &&
                        !audioWriter.focusGranted) {
                    try {
                        audioWriter.lock.wait();
                    } catch (InterruptedException e) {
                        if (audioWriter.running) {
                            break;
                        }
                    }
                }
                boolean running = audioWriter.running;
                pcmChunk = null;
                if (running) {
                    resetRequested = false;
                    flushRequested = false;
                } else {
                    // Both request flags are read and cleared under the lock, so each request is
                    // acted on once. A pending focusGranted skips taking a chunk on this pass, and
                    // the chunk stays queued for the next pass.
                    resetRequested = audioWriter.focusGranted;
                    audioWriter.focusGranted = false;
                    flushRequested = audioWriter.paused;
                    audioWriter.paused = false;
                    if (!resetRequested && !audioWriter.queue.isEmpty()) {
                        pcmChunk = (PcmChunk) audioWriter.queue.removeFirst();
                        // pendingBytes counts queued bytes, so it drops by the chunk's length as
                        // soon as the chunk leaves the queue, before the chunk is played.
                        audioWriter.pendingBytes -= pcmChunk.bytes.length;
                    }
                }
            }
            if (resetRequested) {
                // Drops the current track; the next chunk gets its track again from openTrack.
                audioWriter.releaseTrack();
                continue;
            }
            if (pcmChunk == null) {
                continue;
            }
            try {
                // The track is obtained for each chunk, using that chunk's sample rate and channel
                // count.
                AudioTrack openTrack = audioWriter.openTrack(pcmChunk.sampleRate,
                        pcmChunk.channelCount);
                // A flush request discards audio already buffered in the track before this chunk
                // is written. Failures during the flush are ignored, so the chunk is still
                // written.
                if (flushRequested) {
                    try {
                        openTrack.pause();
                        openTrack.flush();
                        openTrack.play();
                    } catch (Throwable ignored) {
                    }
                }
                audioWriter.setVolume(1.0f);
                int offset = 0;
                // Writes in blocking mode (0) until the whole chunk is written, stopping early if
                // running is set, volumePercent drops to 0 or stopped is set; a chunk abandoned
                // this way is not requeued. For example, for a 4096-byte chunk whose first write
                // returns 1024, the loop continues from offset 1024 with 3072 bytes left.
                while (offset < pcmChunk.bytes.length && !audioWriter.running &&
                        audioWriter.volumePercent > 0 && !audioWriter.stopped) {
                    byte[] data = pcmChunk.bytes;
                    int write = openTrack.write(data, offset, data.length - offset, 0);
                    if (write < 0) {
                        throw new IllegalStateException("AudioTrack write failed: " + write);
                    }
                    // A zero-byte write yields the thread and then retries from the same offset.
                    if (write == 0) {
                        Thread.yield();
                    } else {
                        offset += write;
                    }
                }
            } catch (Throwable t) {
                // Any failure tears down the track and sets stopped, so later chunks write nothing
                // while it stays set. It also empties the queue and zeroes its byte count before
                // reporting the error under the "audiotrack" source.
                audioWriter.releaseTrack();
                audioWriter.stopped = true;
                synchronized (audioWriter.lock) {
                    audioWriter.queue.clear();
                    audioWriter.pendingBytes = 0;
                }
                AudioErrorHandler audioErrorHandler = audioWriter.listener;
                String message = t.getMessage();
                if (message == null) {
                    message = "Unable to play PCM audio";
                }
                audioErrorHandler.emitError("audiotrack", message);
            }
        }
        // Runs once the loop exits, so the track is not left open.
        audioWriter.releaseTrack();
    }

    @Override
    public final void run() {
        ToolbarMenuItem expandedItem = null;
        int sessionId = 0;
        // Every case ends in a return, so no branch falls through into the next.
        switch (this.kind) {
            case 0:
                // Fetches the font, builds a Typeface and metadata from a memory-mapped copy of
                // the font file, and hands the resulting GlyphRepository to the callback. It
                // returns at once if no callback is registered.
                FontLoader fontLoader = (FontLoader) this.target;
                synchronized (fontLoader.lock) {
                    if (fontLoader.callback == null) {
                        return;
                    }
                }
                try {
                    FontResult fontResult = fontLoader.fetchFonts();
                    int status = fontResult.status;
                    if (status == 2) {
                        synchronized (fontLoader.lock) {
                        }
                    }
                    // Any status other than 0 becomes an exception, so the catch below reports it
                    // through onFailed.
                    if (status != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + status + ")");
                    }
                    GlyphRepository repository;
                    int traceMode = TraceHelper.mode;
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                    try {
                        FontProviderHelper helper = fontLoader.helper;
                        Context context = fontLoader.context;
                        helper.getClass();
                        FontResult[] entries = new FontResult[]{fontResult};
                        Typeface typeface = TypefaceFactory.impl.createFromFonts(context, entries, 0);
                        MappedByteBuffer mappedByteBuffer = IoUtils.mapFile(fontLoader.context, fontResult.uri);
                        // The load needs both the typeface and the mapped file, and fails if
                        // either is missing.
                        if (mappedByteBuffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        Trace.beginSection("EmojiCompat.MetadataRepo.create");
                        try {
                            repository = new GlyphRepository(typeface, IoUtils.readMetadata(mappedByteBuffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock instead of reusing the one checked
                    // at the start; if it is null now, the result is dropped.
                    synchronized (fontLoader.lock) {
                        MetadataLoaderCallback callback = fontLoader.callback;
                        if (callback != null) {
                            callback.onLoaded(repository);
                        }
                    }
                    // cleanup() runs after success here and after failure in the catch.
                    fontLoader.cleanup();
                    return;
                } catch (Throwable t) {
                    synchronized (fontLoader.lock) {
                        MetadataLoaderCallback callback = fontLoader.callback;
                        if (callback != null) {
                            callback.onFailed(t);
                        }
                    }
                    fontLoader.cleanup();
                    return;
                }
            case 1:
                Player player = (Player) this.target;
                // Shows a 1x1 opaque black bitmap (ARGB 0xFF000000) on the player.
                player.showBitmap(Bitmap.createBitmap(new int[]{-16777216}, 1, 1, Bitmap.Config
                        .ARGB_8888));
                return;
            case 2:
                ((Stoppable) this.target).stop();
                return;
            case 3:
                // Moves the player to its next media period. It stops the current period, adds its
                // duration to offset, releases the renderer and creates a new renderer on the
                // current thread's looper. A player that is already released is left alone.
                PlayerRetryer playerRetryer = (PlayerRetryer) this.target;
                playerRetryer.getClass();
                try {
                    if (!playerRetryer.player.released) {
                        Player player2 = playerRetryer.player;
                        player2.stopPlayback();
                        playerRetryer.offset += playerRetryer.player.durationMs;
                        playerRetryer.player.renderer.release();
                        Player player3 = playerRetryer.player;
                        player3.active = false;
                        player3.index = player3.index + 1;
                        PeriodQueue periodQueue = player3.periods;
                        // The index wraps to 0 when it reaches the queue size, and loops counts
                        // each wrap. With three periods, index 2 advances to 3, which equals the
                        // size, so the index becomes 0 and loops goes up by one.
                        if (player3.index == periodQueue.size) {
                            player3.index = 0;
                            player3.loops++;
                        }
                        MediaPeriodHolder
                                mediaPeriodHolder = (MediaPeriodHolder) periodQueue.get(player3.index);
                        Player player4 = playerRetryer.player;
                        NetworkState devices = player4.state;
                        // The new renderer is bound to this thread's looper, so this case must run
                        // on a looper thread. Otherwise myLooper() is null and getClass() throws
                        // NullPointerException, which the RuntimeException handler below reports.
                        Looper myLooper = Looper.myLooper();
                        myLooper.getClass();
                        Player player5 = playerRetryer.player;
                        player4.renderer = devices.create(mediaPeriodHolder, myLooper, player5, player5.listener);
                        playerRetryer.player.renderer.start();
                        return;
                    }
                    return;
                } catch (RuntimeException e) {
                    RuntimeException exception = e;
                    // Any runtime failure during the switch is wrapped with code 1000 and passed
                    // to the player's onError.
                    playerRetryer.player.onError(MediaException.wrap(exception, 1000));
                    return;
                }
            case 4:
                ((HandlerThread) this.target).quitSafely();
                return;
            case 5:
                notifyMuxerTimeout();
                return;
            case 6:
                ReceiverHolder receiverHolder = (ReceiverHolder) this.target;
                ((Context) receiverHolder.context).unregisterReceiver((EventReceiver) receiverHolder.receiver);
                return;
            case 7:
                EventReceiver eventReceiver = (EventReceiver) this.target;
                if (eventReceiver.state.enabled) {
                    eventReceiver.owner.player.update(3, false);
                    return;
                }
                return;
            case 8:
                refreshCountryCode();
                return;
            case 9:
                releaseWakeLock();
                return;
            case 10:
                releaseWifiLock();
                return;
            case 11:
                VideoPipeline pipeline = (VideoPipeline) this.target;
                pipeline.getClass();
                ((Executor2) pipeline.executor).submit(new PipelineTask(pipeline, 4), true);
                return;
            case 12:
                MultiInputGraph graph = (MultiInputGraph) this.target;
                graph.getClass();
                try {
                    // Release failures are logged rather than thrown, so the task still completes.
                    graph.objectsProvider.release(CoreUtil.current());
                    return;
                } catch (Exception e) {
                    CoreUtil.logError("MultiInputVG", "Error releasing GlObjectsProvider", e);
                    return;
                }
            case 13:
                PlayerCore playerCore = (PlayerCore) this.target;
                playerCore.getClass();
                String deviceInfo = Constants.DEVICE_INFO;
                // AudioManager returns -1 when it cannot generate an ID, and in that case the
                // session ID stays 0.
                int generateAudioSessionId = IoUtils.audioManager(playerCore.context).generateAudioSessionId();
                if (generateAudioSessionId != -1) {
                    sessionId = generateAudioSessionId;
                }
                Integer audioSessionId = Integer.valueOf(sessionId);
                AudioSessionHolder sessionHolder = playerCore.sessionHolder;
                sessionHolder.counter = audioSessionId;
                // The new ID is stored in the holder right away and then delivered through a
                // PairTask on the holder's handler. The post happens only while that handler's
                // looper thread is alive; otherwise it is skipped.
                PairTask pairTask = new PairTask(5, sessionHolder, audioSessionId);
                LoopHandler loopHandler = (LoopHandler) sessionHolder.host;
                if (loopHandler.handler.getLooper().getThread().isAlive()) {
                    loopHandler.post(pairTask);
                    return;
                }
                return;
            case 14:
                EventCollector collector = ((PlayerHost) this.target).analytics;
                collector.sendEvent(collector.currentEventTime(), 1034, new EventAction(23));
                return;
            case 15:
                EventCollector eventCollector = (EventCollector) this.target;
                // The event is sent before the listeners are released.
                eventCollector.sendEvent(eventCollector.currentEventTime(), 1028, new EventAction(26));
                eventCollector.listeners.release();
                return;
            case 16:
                androidx.lifecycle.t_2 lifecycleOwner = (androidx.lifecycle.t_2) this.target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lifecycleOwner, "this$0");
                // Sends ON_PAUSE when the first counter is zero and sets a flag. It then sends
                // ON_STOP when the second counter is zero and that flag is set, so one run can
                // send both events in that order.
                int resumedCount = lifecycleOwner.f;
                androidx.lifecycle.n_2 lifecycleRegistry2 = lifecycleOwner.j;
                if (resumedCount == 0) {
                    lifecycleOwner.g = true;
                    lifecycleRegistry2.c(androidx.lifecycle.f_2.ON_PAUSE);
                }
                if (lifecycleOwner.e == 0 && lifecycleOwner.g) {
                    lifecycleRegistry2.c(androidx.lifecycle.f_2.ON_STOP);
                    lifecycleOwner.h = true;
                }
                return;
            case 17:
                ((MethodChannel.Result) this.target).error("DISCONNECTED", "蓝牙连接已断开", null);
                return;
            case 18:
                BleBridge bleBridge = (BleBridge) this.target;
                // Scanning is stopped before the scanFinished event is emitted.
                bleBridge.stopScan();
                bleBridge.emit(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("type", "scanFinished")));
                return;
            case 19:
                TcpGateway tcpGateway = (TcpGateway) this.target;
                // Keeps accepting until closed is set. A SocketException, which is what accept
                // throws once the server socket is closed, ends the loop at once, and other accept
                // errors retry unless closed is set. Each accepted socket goes to the executor as
                // a kind-19 PairTask, so this thread goes straight back to accepting.
                while (!tcpGateway.closed) {
                    Socket accept;
                    try {
                        accept = tcpGateway.serverSocket.accept();
                    } catch (SocketException e) {
                        return;
                    } catch (Exception e) {
                        if (tcpGateway.closed) {
                            return;
                        }
                        continue;
                    }
                    Target gatewayTarget = tcpGateway.target;
                    Log.d("DeviceTcpGateway", "Accepted local connection for " + gatewayTarget.host + ":" + gatewayTarget.port);
                    tcpGateway.executor.execute(new PairTask(19, tcpGateway, accept));
                }
                return;
            case 20:
                PublicTunnel publicTunnel = (PublicTunnel) this.target;
                publicTunnel.getClass();
                try {
                    // Accepts a single client and then closes the listening socket so that no
                    // further clients can connect; close errors are ignored.
                    Socket accept2 = publicTunnel.listenSocket.accept();
                    publicTunnel.acceptedSocket = accept2;
                    try {
                        publicTunnel.listenSocket.close();
                    } catch (Exception ignored) {
                    }
                    // If the tunnel closed while waiting, the accepted socket is closed instead of
                    // bridged. Otherwise both sockets get TCP_NODELAY so small writes are sent at
                    // once, and bridge() then relays data between them.
                    if (!publicTunnel.closed.get()) {
                        Socket connectToPublicHost = publicTunnel.connectToPublicHost();
                        publicTunnel.connectedSocket = connectToPublicHost;
                        accept2.setTcpNoDelay(true);
                        connectToPublicHost.setTcpNoDelay(true);
                        publicTunnel.bridge(accept2, connectToPublicHost);
                        return;
                    }
                    try {
                        accept2.close();
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                } catch (SocketTimeoutException e) {
                    // Reached when accept times out with no client connected; the tunnel is then
                    // closed.
                    Log.w("InternetTcpTunnel", "No client connected to public tunnel for " +
                            publicTunnel.host + ":" + publicTunnel.remotePort);
                    publicTunnel.close();
                    return;
                } catch (Exception e) {
                    // Other failures are logged only while the tunnel is still open, because
                    // closing the listening socket during accept also lands here. The tunnel is
                    // closed either way.
                    if (!publicTunnel.closed.get()) {
                        Log.w("InternetTcpTunnel", "Unable to connect " + publicTunnel.host + ":"
                                + publicTunnel.remotePort + " through internet network", e);
                    }
                    publicTunnel.close();
                    return;
                }
            case 21:
                playPcmLoop();
                return;
            case 22:
                ((SplashScreenView) this.target).remove();
                return;
            case 23:
                // Sends a null event to the Flutter stream when a sink is attached; with no sink,
                // nothing is sent.
                EventChannel.EventSink eventSink = ((WifiChannel) this.target).eventSink;
                if (eventSink != null) {
                    eventSink.success(null);
                    return;
                }
                return;
            case 24:
                // The expanded action view is collapsed only if both the presenter and its
                // expanded item exist.
                ToolbarMenuPresenter presenter = ((Toolbar) this.target).N;
                if (presenter != null) {
                    expandedItem = presenter.expandedItem;
                }
                if (expandedItem != null) {
                    expandedItem.collapseActionView();
                    return;
                }
                return;
            case 25:
                ((io.flutter.plugin.platform.h_2) this.target).c(false);
                return;
            case 26:
                ((EngineInit) this.target).loader.jni.prefetchDefaultFontManager();
                return;
            default:
                // Kinds outside 0 to 26 only cast the target and null-check it; no other action
                // runs.
                ForwardingTarget forwardingTarget = (ForwardingTarget) this.target;
                forwardingTarget.getClass();
                return;
        }
    }

    /**
     * Always builds a kind-14 task; the int argument is ignored.
     */
    public DispatchTask(PlayerHost playerHost, int i) {
        this.kind = 14;
        this.target = playerHost;
    }
}
