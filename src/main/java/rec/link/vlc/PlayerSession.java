package rec.link.vlc;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import events.EventQueue;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.view.TextureRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * One player: its texture and the surface libVLC draws on, its libVLC instance and media player,
 * the state PlayerEventRelay reads, and its own event channel rec_link_vlc_player/events/<id>.
 */
public final class PlayerSession implements IVLCVout.OnNewVideoLayoutListener {
  /** A texture from the registry; textureId is the id handed to the Dart side. */
  public static final class PlayerSurface {
    public final TextureRegistry.SurfaceTextureEntry entry;
    public final long textureId;

    PlayerSurface(TextureRegistry.SurfaceTextureEntry entry) {
      this.entry = entry;
      this.textureId = entry.id();
    }
  }

  public final long playerId;
  public final Context context;
  public final PlayerSurface playerSurface;
  public final Surface surface;
  public final EventQueue events = new EventQueue();
  public final EventChannel eventChannel;
  public boolean sharedVlc;
  public LibVLC libVlc;
  public MediaPlayer mediaPlayer;
  public ArrayList<String> options;
  public boolean mediaOpened;
  /** The content descriptor the current media reads, open until replaced or disposed. */
  public ParcelFileDescriptor mediaDescriptor;
  public float playbackRate = 1f;
  public long lastReportedTime = -1;
  public int videoWidth = 1280;
  public int videoHeight = 720;
  public int displayedPictures;
  public boolean disposed;

  public PlayerSession(long playerId, Context context, BinaryMessenger messenger, TextureRegistry textures) {
    this.playerId = playerId;
    this.context = context;
    playerSurface = new PlayerSurface(textures.createSurfaceTexture());
    surface = new Surface(playerSurface.entry.surfaceTexture());
    eventChannel = new EventChannel(messenger, "rec_link_vlc_player/events/" + playerId);
    eventChannel.setStreamHandler(events);
  }

  /** The gain goes to the equalizer's preamp, which libVLC itself limits to -20..20 dB. */
  public void setAudioGain(int dB) {
    MediaPlayer.Equalizer equalizer = MediaPlayer.Equalizer.create();
    equalizer.setPreAmp(dB);
    mediaPlayer.setEqualizer(equalizer);
  }

  /** A new picture size resizes the texture's buffer and libVLC's window. */
  public void updateVideoSize(int width, int height) {
    if (width > 0 && height > 0 && (width != videoWidth || height != videoHeight)) {
      videoWidth = width;
      videoHeight = height;
      playerSurface.entry.surfaceTexture().setDefaultBufferSize(width, height);
      if (mediaPlayer != null) {
        mediaPlayer.getVLCVout().setWindowSize(width, height);
      }
    }
  }

  /** Adds position, duration (ms) and picture size to an event. */
  public void putPlayback(Map<String, Object> event, int width, int height) {
    lastReportedTime = mediaPlayer.getTime();
    event.put("position", lastReportedTime);
    event.put("duration", mediaPlayer.getLength());
    event.put("width", width);
    event.put("height", height);
  }

  @Override
  public void onNewVideoLayout(
      IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
    updateVideoSize(width, height);
  }

  public void dispose() {
    if (disposed) {
      return;
    }
    disposed = true;
    eventChannel.setStreamHandler(null);
    events.sink = null;
    events.pending.clear();
    if (mediaPlayer != null) {
      mediaPlayer.setEventListener(null);
      mediaPlayer.stop();
      mediaPlayer.getVLCVout().detachViews();
      mediaPlayer.release();
    }
    if (mediaDescriptor != null) {
      try {
        mediaDescriptor.close();
      } catch (IOException e) {
        // already unusable
      }
    }
    if (libVlc != null && !sharedVlc) {
      libVlc.release();
    }
    surface.release();
    playerSurface.entry.release();
  }
}
