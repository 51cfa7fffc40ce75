package rec.link.vlc;

import android.content.Context;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

/**
 * One transcode job: libVLC plays sourcePath through a stream output into destinationPath +
 * ".part", which becomes destinationPath when the job is done; a failed, cancelled or released job
 * deletes it. Events ("progress" with position, duration and progress 0..1; "done" with outputPath
 * and bytes; "failed" with message; "cancelled") reach the plugin on the main thread, and an ended
 * job leaves the plugin's job map there.
 */
public final class TranscodeSession implements MediaPlayer.EventListener {
  public final long jobId;
  public final Context context;
  public final TranscodeRequest request;
  public final RecLinkVlcPlayerPlugin plugin;
  public final File partial;
  private final ArrayDeque<HashMap<String, Object>> outbox = new ArrayDeque<>();
  private LibVLC libVlc;
  private MediaPlayer mediaPlayer;
  private long durationMs;
  private boolean ended;

  public TranscodeSession(long jobId, Context context, TranscodeRequest request, RecLinkVlcPlayerPlugin plugin) {
    this.jobId = jobId;
    this.context = context;
    this.request = request;
    this.plugin = plugin;
    this.partial = new File(request.destinationPath + ".part");
  }

  /** Runs on the job's thread: reads the source's length, sets the limits and starts libVLC. */
  void prepare() {
    File source = new File(request.sourcePath);
    try {
      LibVLC vlc = new LibVLC(context, new ArrayList<>());
      Media media = new Media(vlc, source.getPath());
      media.parse();
      durationMs = media.getDuration();
      // kbit/s = bits per ms: the whole targetBytes over the source's length, an eighth of it (at
      // most 128) for audio.
      long kbps = Math.max(64, request.targetBytes * 8 / Math.max(1, durationMs));
      long audioKbps = Math.min(128, kbps / 8);
      media.addOption(
          String.format(
              Locale.ROOT,
              ":sout=#transcode{vcodec=h264,vb=%d,acodec=mp4a,ab=%d,maxwidth=%d,maxheight=%d,fps=%s}"
                  + ":std{access=file,mux=mp4,dst='%s'}",
              kbps - audioKbps,
              audioKbps,
              request.maxDimension,
              request.maxDimension,
              request.framesPerSecond,
              partial.getPath()));
      synchronized (this) {
        if (ended) {
          media.release();
          vlc.release();
          return;
        }
        libVlc = vlc;
        mediaPlayer = new MediaPlayer(vlc);
        mediaPlayer.setEventListener(this);
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();
      }
    } catch (RuntimeException e) {
      finish("failed", "message", e.toString());
    }
  }

  @Override
  public void onEvent(AbstractVLCEvent event) {
    switch (event.type) {
      case MediaPlayer.Event.TimeChanged:
        long position = ((MediaPlayer.Event) event).getTimeChanged();
        synchronized (this) {
          if (!ended) {
            send("progress", "position", position, "duration", durationMs,
                "progress", durationMs > 0 ? Math.min(1d, position / (double) durationMs) : 0d);
          }
        }
        break;
      case MediaPlayer.Event.EndReached:
        if (end()) {
          File output = new File(request.destinationPath);
          output.delete();
          if (partial.renameTo(output)) {
            send("done", "outputPath", output.getPath(), "bytes", output.length());
          } else {
            partial.delete();
            send("failed", "message", "Unable to write " + output);
          }
        }
        break;
      case MediaPlayer.Event.EncounteredError:
        finish("failed", "message", "libVLC could not transcode " + request.sourcePath);
        break;
      default:
        break;
    }
  }

  public void cancel() {
    finish("cancelled");
  }

  /** Ends the job without an event (the plugin is detaching). */
  public void release() {
    end();
    partial.delete();
    synchronized (outbox) {
      outbox.clear();
    }
  }

  private void finish(String name, Object... extra) {
    if (end()) {
      partial.delete();
      send(name, extra);
    }
  }

  /** Stops libVLC once; false when the job had already ended. */
  private synchronized boolean end() {
    if (ended) {
      return false;
    }
    ended = true;
    if (mediaPlayer != null) {
      mediaPlayer.setEventListener(null);
      mediaPlayer.stop();
      mediaPlayer.release();
      libVlc.release();
    }
    return true;
  }

  private void send(String name, Object... extra) {
    HashMap<String, Object> event = RecLinkVlcPlayerPlugin.transcodeEvent(jobId, name);
    for (int i = 0; i < extra.length; i += 2) {
      event.put((String) extra[i], extra[i + 1]);
    }
    synchronized (outbox) {
      outbox.add(event);
    }
    plugin.mainHandler.post(new TranscodeRunnable(this, 1));
  }

  /** Main thread: the next event goes to the sink, or waits in pendingEvents for a listener. */
  void deliver() {
    HashMap<String, Object> event;
    synchronized (outbox) {
      event = outbox.poll();
    }
    if (event == null) {
      return;
    }
    if (!"progress".equals(event.get("event")) && plugin.transcodeJobs.get(jobId) == this) {
      plugin.transcodeJobs.remove(jobId);
    }
    if (plugin.eventSink != null) {
      plugin.eventSink.success(event);
    } else {
      plugin.pendingEvents.add(event);
    }
  }
}
