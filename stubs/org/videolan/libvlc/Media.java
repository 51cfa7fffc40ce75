// Stand-in for libVLC's Media: the real library's JNI code loads only on Android devices, so this
// plain Java class takes its place. It decodes nothing: a readable file or descriptor counts as
// media lasting one millisecond per BYTES_PER_MS bytes (8 Mbit/s); anything else cannot be played.
// As in libVLC, a descriptor is read while playing, so its owner must keep it open until then.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
  public static final long BYTES_PER_MS = 1000;
  public static final int FRAMES_PER_SECOND = 30;

  public final LibVLC libVlc;
  public final String path;
  /** The caller's descriptor, null for a path. */
  final FileDescriptor fd;
  public final List<String> options = new ArrayList<>();
  public boolean hwDecoder = true;
  public boolean hwDecoderForced;
  /** Readable byte count, -1 when the source cannot be read. */
  final long size;
  long playedMs;

  public Media(LibVLC libVlc, String path) {
    this.libVlc = libVlc;
    this.path = path;
    this.fd = null;
    File file = path == null ? null : new File(path);
    size = file != null && file.isFile() && file.canRead() ? file.length() : -1;
  }

  public Media(LibVLC libVlc, Uri uri) {
    this(libVlc, uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : null);
  }

  public Media(LibVLC libVlc, FileDescriptor fd) {
    this.libVlc = libVlc;
    this.path = null;
    this.fd = fd;
    long length = -1;
    try {
      // Not closed: the stream does not own the caller's descriptor.
      length = new FileInputStream(fd).getChannel().size();
    } catch (IOException e) {
      // stays unreadable
    }
    size = length;
  }

  public void addOption(String option) {
    options.add(option);
  }

  public void setHWDecoderEnabled(boolean enabled, boolean force) {
    hwDecoder = enabled;
    hwDecoderForced = force;
  }

  public boolean parse() {
    return size >= 0;
  }

  /** Length in ms, -1 when unreadable. */
  public long getDuration() {
    return size < 0 ? -1 : (size + BYTES_PER_MS - 1) / BYTES_PER_MS;
  }

  @Override
  public Stats getStats() {
    Stats stats = new Stats();
    stats.displayedPictures = (int) (playedMs * FRAMES_PER_SECOND / 1000);
    return stats;
  }

  @Override
  public void release() {}
}
