/*
 * Hosts libVLC players that render into Flutter textures, plus transcode jobs, and drives both
 * through Pigeon message channels and one event channel. onAttachedToEngine stores the context,
 * messenger and texture registry. It registers handler indexes 0 to 8 for the player methods and 9
 * to 10 for the transcoder methods, and makes the plugin the stream handler for transcoder events.
 * A player id must go through createPlayer before openPlayer, because getPlayer throws for unknown
 * ids. onDetachedFromEngine disposes every player, releases every job, unregisters every handler
 * and drops the stored engine references.
 */
package rec.link.vlc;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.LongSparseArray;

import enums.EnumValues;

import events.EventQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.bridge.PlayerEventRelay;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.view.TextureRegistry;

public final class RecLinkVlcPlayerPlugin
    implements FlutterPlugin,
        EventChannel.StreamHandler {
  /**
   * Sessions keyed by player id; createPlayer replaces an existing entry and getPlayer throws when
   * an id is absent.
   */
  public final LongSparseArray<PlayerSession> players = new LongSparseArray<>();
  /**
   * Jobs keyed by job id; startTranscode refuses an id that is already present here.
   */
  public final LongSparseArray<TranscodeSession> transcodeJobs = new LongSparseArray<>();
  /**
   * Events waiting for a listener; onListen sends them in list order, then empties the list.
   */
  public final ArrayList<Map<String, Object>> pendingEvents = new ArrayList<>();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * The context, messenger and texture registry are set in onAttachedToEngine and nulled on
   * detach, so createPlayer called after a detach hands nulls to PlayerSession.
   */
  public Context context;
  public BinaryMessenger messenger;
  public TextureRegistry textureRegistry;
  public EventChannel transcoderChannel;
  /**
   * Set by onListen and cleared by onCancel and on detach; null means no Dart listener is
   * attached.
   */
  public EventChannel.EventSink eventSink;

  /**
   * Binds each player method to its channel; a null api unregisters all of them. Handler indexes 0
   * to 8 select the player methods and must match PlayerApiHandler.
   */
  public static void setUpPlayerApi(BinaryMessenger messenger, RecLinkVlcPlayerPlugin api) {
    PlayerMessageCodec codec = PlayerMessageCodec.INSTANCE;
    BasicMessageChannel createTextureChannel =
        new BasicMessageChannel(messenger, "dev.flutter.pigeon.rec_link_vlc_player.RecLinkPlayerApi.createTexture", codec);
    if (api != null) {
      createTextureChannel.setMessageHandler(new PlayerApiHandler(api, 0));
    } else {
      createTextureChannel.setMessageHandler(null);
    }
    BasicMessageChannel openChannel =
        new BasicMessageChannel(messenger, "dev.flutter.pigeon.rec_link_vlc_player.RecLinkPlayerApi.open", codec);
    if (api != null) {
      openChannel.setMessageHandler(new PlayerApiHandler(api, 1));
    } else {
      openChannel.setMessageHandler(null);
    }
    BasicMessageChannel disposeChannel =
        new BasicMessageChannel(messenger, "dev.flutter.pigeon.rec_link_vlc_player.RecLinkPlayerApi.dispose", codec);
    if (api != null) {
      disposeChannel.setMessageHandler(new PlayerApiHandler(api, 2));
    } else {
      disposeChannel.setMessageHandler(null);
    }
    BasicMessageChannel playChannel =
        new BasicMessageChannel(messenger, "dev.flutter.pigeon.rec_link_vlc_player.RecLinkPlayerApi.play", codec);
    if (api != null) {
      playChannel.setMessageHandler(new PlayerApiHandler(api, 3));
    } else {
      playChannel.setMessageHandler(null);
    }
    BasicMessageChannel pauseChannel =
        new BasicMessageChannel(messenger, "dev.flutter.pigeon.rec_link_vlc_player.RecLinkPlayerApi.pause", codec);
    if (api != null) {
      pauseChannel.setMessageHandler(new PlayerApiHandler(api, 4));
    } else {
      pauseChannel.setMessageHandler(null);
    }
    BasicMessageChannel stopChannel =
        new BasicMessageChannel(messenger, "dev.flutter.pigeon.rec_link_vlc_player.RecLinkPlayerApi.stop", codec);
    if (api != null) {
      stopChannel.setMessageHandler(new PlayerApiHandler(api, 5));
    } else {
      stopChannel.setMessageHandler(null);
    }
    BasicMessageChannel seekToChannel =
        new BasicMessageChannel(messenger, "dev.flutter.pigeon.rec_link_vlc_player.RecLinkPlayerApi.seekTo", codec);
    if (api != null) {
      seekToChannel.setMessageHandler(new PlayerApiHandler(api, 6));
    } else {
      seekToChannel.setMessageHandler(null);
    }
    BasicMessageChannel setVolumeChannel =
        new BasicMessageChannel(messenger, "dev.flutter.pigeon.rec_link_vlc_player.RecLinkPlayerApi.setVolume", codec);
    if (api != null) {
      setVolumeChannel.setMessageHandler(new PlayerApiHandler(api, 7));
    } else {
      setVolumeChannel.setMessageHandler(null);
    }
    // The last channel ends with an early return instead of an else; exactly one of the two
    // handler assignments still runs.
    BasicMessageChannel setPlaybackSpeedChannel =
        new BasicMessageChannel(
            messenger, "dev.flutter.pigeon.rec_link_vlc_player.RecLinkPlayerApi.setPlaybackSpeed", codec);
    if (api != null) {
      setPlaybackSpeedChannel.setMessageHandler(new PlayerApiHandler(api, 8));
      return;
    }
    setPlaybackSpeedChannel.setMessageHandler(null);
  }

  /**
   * Follows the same pattern as setUpPlayerApi for the two transcoder channels, using handler
   * indexes 9 and 10; a null api clears both channels.
   */
  public static void setUpTranscoderApi(BinaryMessenger messenger, RecLinkVlcPlayerPlugin api) {
    PlayerMessageCodec codec = PlayerMessageCodec.INSTANCE;
    BasicMessageChannel startTranscodeChannel =
        new BasicMessageChannel(
            messenger,
            "dev.flutter.pigeon.rec_link_vlc_player.RecLinkVideoTranscoderApi.startTranscode",
            codec);
    if (api != null) {
      startTranscodeChannel.setMessageHandler(new PlayerApiHandler(api, 9));
    } else {
      startTranscodeChannel.setMessageHandler(null);
    }
    BasicMessageChannel cancelTranscodeChannel =
        new BasicMessageChannel(
            messenger,
            "dev.flutter.pigeon.rec_link_vlc_player.RecLinkVideoTranscoderApi.cancelTranscode",
            codec);
    if (api != null) {
      cancelTranscodeChannel.setMessageHandler(new PlayerApiHandler(api, 10));
      return;
    }
    cancelTranscodeChannel.setMessageHandler(null);
  }

  /**
   * Returns a new mutable map holding only jobId and event, so each event has its own map that a
   * caller can add fields to.
   */
  public static HashMap<String, Object> transcodeEvent(long jobId, String event) {
    HashMap<String, Object> map = new HashMap<>();
    map.put("jobId", jobId);
    map.put("event", event);
    return map;
  }

  /**
   * Any session already stored under this id is disposed before it is replaced, so calling
   * createPlayer(5) twice releases the first session instead of orphaning it. Returns the texture
   * id of the new surface. A null playerId fails on unboxing before anything is created.
   */
  public final Long createPlayer(Long playerId) {
    PlayerSession existing = players.get(playerId);
    if (existing != null) {
      existing.dispose();
    }
    PlayerSession player = new PlayerSession(playerId, context, messenger, textureRegistry);
    players.put(playerId, player);
    return player.playerSurface.textureId;
  }

  /**
   * On the first open of a non-shared session, builds LibVLC from the given options and a media
   * player that draws to the session surface in a 1280x720 window and relays events through
   * PlayerEventRelay. Later opens reuse that instance. If the session still has no LibVLC or media
   * player after this step, no media is opened.
   */
  public final void openPlayer(PlayerConfig config) {
    PlayerSession player = getPlayer(config.playerId);
    // The copy is stored as player.options, which keeps the saved list separate from
    // config.options.
    ArrayList<String> options = new ArrayList<String>(config.options);
    Context playerContext = player.context;
    if (!player.sharedVlc) {
      if (player.mediaPlayer == null && player.libVlc == null) {
        player.options = options;
        player.libVlc = new LibVLC(playerContext, options);
        player.mediaPlayer = new MediaPlayer(player.libVlc);

        IVLCVout vloSettings = player.mediaPlayer.getVLCVout();
        vloSettings.setWindowSize(1280, 720);
        vloSettings.setVideoSurface(player.surface);
        vloSettings.attachViews(player);
        player.mediaPlayer.setVideoTrackEnabled(true);
        player.mediaPlayer.setEventListener(new PlayerEventRelay(13, player));
      } else if (!player.options.equals(options)) {
        Log.w("RecLinkVlcPlayer", "Ignoring changed LibVLC instance options for an initialized player");
      }
    }
    String uri = config.uri;
    boolean autoPlay = config.autoPlay;
    long hardwareAcceleration = config.hardwareAcceleration;
    int initialVolume = config.initialVolume.intValue();
    int audioGainDb = config.audioGainDb.intValue();
    MediaPlayer mediaPlayer = player.mediaPlayer;
    if (mediaPlayer != null && player.libVlc != null) {
      // The previous media is stopped before the replacement is set, but only if one was actually
      // opened.
      if (player.mediaOpened) {
        mediaPlayer.stop();
      }
      ParcelFileDescriptor descriptor = null;
      Media media = null;
      try {
        if (uri.startsWith("content://")) {
          descriptor = playerContext.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
          if (descriptor == null) {
            throw new IOException("Content resolver returned no file descriptor");
          }
          media = new Media(player.libVlc, descriptor.getFileDescriptor());
        } else {
          media = new Media(player.libVlc, Uri.parse(uri));
        }
        // Mode 2 turns hardware decoding off, modes 3 and 4 turn it on; mode 3 also skips direct rendering.
        int decoderMode = EnumValues.ordinals(4)[(int) hardwareAcceleration];
        if (decoderMode == 2) {
          media.setHWDecoderEnabled(false, false);
        } else if (decoderMode == 3 || decoderMode == 4) {
          media.setHWDecoderEnabled(true, true);
        }
        if (decoderMode == 3) {
          media.addOption(":no-mediacodec-dr");
          media.addOption(":no-omxil-dr");
        }
        // Instance options given as "--name" are applied to the media as ":name".
        for (String option : player.options) {
          if (option.startsWith("--")) {
            option = ":" + option.substring(2);
          }
          media.addOption(option);
        }
        player.mediaPlayer.setMedia(media);
        // libVLC reads the descriptor while playing: the player keeps it, and the one the replaced
        // media read is closed below.
        ParcelFileDescriptor previous = player.mediaDescriptor;
        player.mediaDescriptor = descriptor;
        descriptor = previous;
        player.mediaPlayer.setVideoTrackEnabled(true);
        player.setAudioGain(audioGainDb);
        player.mediaPlayer.setVolume(initialVolume);
        player.mediaOpened = true;
        // Per-media state is reset here: lastReportedTime goes to -1, and the video size returns
        // to the 1280x720 that the output window was given.
        player.lastReportedTime = -1;
        player.videoWidth = 1280;
        player.videoHeight = 720;
        if (autoPlay) {
          player.mediaPlayer.play();
        }
      } catch (IOException e) {
        Log.e("RecLinkVlcPlayer", "Unable to open VLC media", e);
        HashMap<String, Object> event = new HashMap<>();
        event.put("event", "error");
        event.put("code", "media_open_failed");
        event.put("message", e.getMessage() != null ? e.getMessage() : "Unable to open VLC media");
        EventQueue eventQueue = player.events;
        EventChannel.EventSink sink = eventQueue.sink;
        if (sink == null) {
          eventQueue.pending.add(event);
        } else {
          sink.success(event);
        }
      } finally {
        // The local media is released on every path, including after a successful setMedia; so is
        // a descriptor no media reads.
        if (media != null) {
          media.release();
        }
        if (descriptor != null) {
          try {
            descriptor.close();
          } catch (IOException e) {
            Log.w("RecLinkVlcPlayer", "Unable to close media file descriptor", e);
          }
        }
      }
    }
  }

  /**
   * Looks up a session by id and throws PlayerException with code player_not_found instead of
   * returning null.
   */
  public final PlayerSession getPlayer(long playerId) {
    PlayerSession player = players.get(playerId);
    if (player == null) {
      throw new PlayerException("player_not_found", "Player with id " + playerId + " not found");
    }
    return player;
  }

  @Override
  public final void onListen(Object arguments, EventChannel.EventSink events) {
    eventSink = events;
    for (Map<String, Object> event : pendingEvents) {
      events.success(event);
    }
    pendingEvents.clear();
  }

  /**
   * A duplicate id is rejected before any job is built. The job is stored before its thread
   * starts, so it can already be found by id while it prepares. Each thread name carries the job
   * id.
   */
  public final void startTranscode(TranscodeRequest request) {
    long jobId = request.jobId;
    if (transcodeJobs.get(jobId) != null) {
      throw new PlayerException("duplicate_transcode_job", "Transcode job " + jobId + " already exists");
    }
    TranscodeSession job = new TranscodeSession(jobId, context, request, this);
    transcodeJobs.put(jobId, job);
    new Thread(new TranscodeRunnable(job, 0), "rec-link-transcode-prepare-" + job.jobId).start();
  }

  @Override
  public final void onCancel(Object arguments) {
    eventSink = null;
  }

  @Override
  public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    context = binding.getApplicationContext();
    messenger = binding.getBinaryMessenger();
    textureRegistry = binding.getTextureRegistry();
    setUpPlayerApi(messenger, this);
    setUpTranscoderApi(messenger, this);
    transcoderChannel = new EventChannel(messenger, "rec_link_vlc_player/transcoder/events");
    transcoderChannel.setStreamHandler(this);
  }

  @Override
  public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    for (int i = 0; i < players.size(); i++) {
      PlayerSession player = players.valueAt(i);
      player.dispose();
    }
    players.clear();
    for (int i = 0; i < transcodeJobs.size(); i++) {
      transcodeJobs.valueAt(i).release();
    }
    transcodeJobs.clear();
    setUpPlayerApi(messenger, null);
    setUpTranscoderApi(messenger, null);
    if (transcoderChannel != null) {
      transcoderChannel.setStreamHandler(null);
    }
    transcoderChannel = null;
    eventSink = null;
    pendingEvents.clear();
    context = null;
    messenger = null;
    textureRegistry = null;
  }
}
