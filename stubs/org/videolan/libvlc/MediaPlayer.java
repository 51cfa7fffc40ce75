// Stand-in for libVLC's MediaPlayer, and for its engine: the real library's JNI code loads only on
// Android devices, so this plain Java class takes its place. It keeps the media and settings it is
// given, moves between opening, playing, paused, stopped and ended, advances time on a clock thread
// (20 ms ticks, scaled by the rate), and posts each event to the listener on the main looper. An
// unreadable media, or a descriptor closed while it plays, gives EncounteredError. A ":sout="
// media option or "--sout=" instance option with std{...,dst=...} is carried out while playing:
// the source's bytes are written to dst, no more than the vb+ab kbit/s the chain asks for.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
  public static class Event extends AbstractVLCEvent {
    public static final int Opening = 0x102;
    /**
     * This stub never posts Buffering, whereas libVLC posts it with a percentage while it fills
     * its input before and during playback.
     */
    public static final int Buffering = 0x103;
    public static final int Playing = 0x104;
    public static final int Paused = 0x105;
    public static final int Stopped = 0x106;
    public static final int EndReached = 0x109;
    public static final int EncounteredError = 0x10a;
    public static final int TimeChanged = 0x10b;

    public Event(int type, long arg1, float argf1) {
      super(type, arg1, argf1);
    }

    public float getBuffering() {
      return argf1;
    }

    public long getTimeChanged() {
      return arg1;
    }
  }

  public interface EventListener {
    void onEvent(AbstractVLCEvent event);
  }

  public static class Equalizer {
    public float preAmp;

    public static Equalizer create() {
      return new Equalizer();
    }

    public boolean setPreAmp(float preAmp) {
      this.preAmp = preAmp;
      return true;
    }
  }

  private static final int STOPPED = 0, PLAYING = 1, PAUSED = 2, ENDED = 3;

  public final LibVLC libVlc;
  public Surface surface;
  public int windowWidth;
  public int windowHeight;
  public IVLCVout.OnNewVideoLayoutListener layoutListener;
  public boolean videoTrackEnabled;
  public Equalizer equalizer;
  private final Handler main = new Handler(Looper.getMainLooper());
  private volatile EventListener listener;
  private Media media;
  private int state = STOPPED;
  private int volume = 100;
  private float rate = 1f;
  private long time;
  private Thread clock;
  private InputStream soutIn;
  private OutputStream soutOut;
  private long soutKbps;
  private long soutWritten;

  private final IVLCVout vout =
      new IVLCVout() {
        @Override
        public void setWindowSize(int width, int height) {
          windowWidth = width;
          windowHeight = height;
        }

        @Override
        public void setVideoSurface(Surface videoSurface) {
          surface = videoSurface;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
          layoutListener = onNewVideoLayoutListener;
        }

        @Override
        public void detachViews() {
          layoutListener = null;
        }
      };

  public MediaPlayer(LibVLC libVlc) {
    this.libVlc = libVlc;
  }

  public IVLCVout getVLCVout() {
    return vout;
  }

  public void setEventListener(EventListener listener) {
    this.listener = listener;
  }

  public void setVideoTrackEnabled(boolean enabled) {
    // The flag is only stored here; libVLC selects or drops the video track, but this stub decodes
    // nothing, so no track changes.
    videoTrackEnabled = enabled;
  }

  public boolean setEqualizer(Equalizer equalizer) {
    // The equalizer is kept but never applied, because this stub produces no audio for it to
    // shape, unlike libVLC.
    this.equalizer = equalizer;
    return true;
  }

  public synchronized void setMedia(IMedia media) {
    halt(STOPPED);
    time = 0;
    this.media = (Media) media;
  }

  public synchronized IMedia getMedia() {
    return media;
  }

  /** The stand-in decodes no stream, so it knows no video track. */
  public IMedia.VideoTrack getCurrentVideoTrack() {
    return null;
  }

  public synchronized void play() {
    if (media == null || state == PLAYING) {
      return;
    }
    if (state != PAUSED) {
      emit(Event.Opening, 0);
      time = 0;
      if (media.size < 0 || !openSout()) {
        emit(Event.EncounteredError, 0);
        return;
      }
    }
    state = PLAYING;
    emit(Event.Playing, 0);
    clock = new Thread(this::tick, "libvlc-stand-in-clock");
    clock.start();
  }

  public synchronized void pause() {
    if (state == PLAYING) {
      halt(PAUSED);
      emit(Event.Paused, 0);
    }
  }

  public synchronized void stop() {
    if (state != STOPPED) {
      halt(STOPPED);
      time = 0;
      emit(Event.Stopped, 0);
    }
  }

  public synchronized boolean isPlaying() {
    return state == PLAYING;
  }

  public synchronized void setTime(long time) {
    if (media != null && state != STOPPED) {
      this.time = Math.max(0, Math.min(getLength(), time));
      emit(Event.TimeChanged, this.time);
    }
  }

  public synchronized long getTime() {
    return time;
  }

  public synchronized long getLength() {
    return media == null ? -1 : media.getDuration();
  }

  public synchronized int setVolume(int volume) {
    // The level is only stored; libVLC changes the audio output volume, but this stub plays no
    // sound, so the value affects nothing.
    this.volume = volume;
    return 0;
  }

  public synchronized void setRate(float rate) {
    this.rate = rate;
  }

  public synchronized float getRate() {
    return rate;
  }

  public synchronized void release() {
    halt(STOPPED);
    listener = null;
    media = null;
  }

  private void emit(int type, long arg) {
    Event event = new Event(type, arg, 0f);
    main.post(
        () -> {
          EventListener current = listener;
          if (current != null) {
            current.onEvent(event);
          }
        });
  }

  private void halt(int newState) {
    state = newState;
    if (clock != null) {
      clock.interrupt();
      clock = null;
    }
    closeSout();
  }

  private void tick() {
    long last = System.nanoTime();
    while (true) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return;
      }
      synchronized (this) {
        if (clock != Thread.currentThread()) {
          return;
        }
        long now = System.nanoTime();
        long from = time;
        // Time here comes from the wall clock scaled by the rate, not from decoded frames as in
        // libVLC, so playback never stalls or drifts with the content.
        time = Math.min(getLength(), time + Math.round((now - last) / 1e6 * rate));
        last = now;
        media.playedMs += time - from;
        try {
          if (media.fd != null && !media.fd.valid()) {
            throw new IOException("descriptor closed");
          }
          writeSout(from, time);
        } catch (IOException e) {
          halt(STOPPED);
          emit(Event.EncounteredError, 0);
          return;
        }
        emit(Event.TimeChanged, time);
        if (time >= getLength()) {
          halt(ENDED);
          emit(Event.EndReached, 0);
          return;
        }
      }
    }
  }

  private boolean openSout() {
    String sout = null;
    List<String> all = new ArrayList<>(libVlc.options);
    all.addAll(media.options);
    for (String option : all) {
      if (option.startsWith(":sout=") || option.startsWith("--sout=")) {
        sout = option.substring(option.indexOf('=') + 1);
      }
    }
    if (sout == null) {
      return true;
    }
    String dst = soutValue(sout, "dst");
    if (media.path == null || dst == null) {
      return false;
    }
    String vb = soutValue(sout, "vb");
    String ab = soutValue(sout, "ab");
    soutKbps = vb == null ? 8 * Media.BYTES_PER_MS : Long.parseLong(vb) + (ab == null ? 0 : Long.parseLong(ab));
    soutWritten = 0;
    try {
      soutIn = new FileInputStream(media.path);
      soutOut = new FileOutputStream(dst);
      return true;
    } catch (IOException e) {
      closeSout();
      return false;
    }
  }

  private static String soutValue(String sout, String key) {
    Matcher m = Pattern.compile("[{,]" + key + "=('[^']*'|\"[^\"]*\"|[^,}]*)").matcher(sout);
    return m.find() ? m.group(1).replaceAll("^['\"]|['\"]$", "") : null;
  }

  /** Writes the source bytes of media time from..to, cut to the chain's bitrate. */
  private void writeSout(long from, long to) throws IOException {
    if (soutOut == null) {
      return;
    }
    byte[] chunk = new byte[(int) ((to - from) * Media.BYTES_PER_MS)];
    int read = soutIn.readNBytes(chunk, 0, chunk.length);
    int keep = (int) Math.max(0, Math.min(read, to * soutKbps / 8 - soutWritten));
    soutOut.write(chunk, 0, keep);
    soutWritten += keep;
  }

  private void closeSout() {
    try {
      if (soutIn != null) {
        soutIn.close();
      }
      if (soutOut != null) {
        soutOut.close();
      }
    } catch (IOException e) {
      // nothing more to write
    }
    soutIn = null;
    soutOut = null;
  }
}
