// Stand-in for libVLC's IMedia: the real library's JNI code loads only on Android devices, so
// this plain Java interface takes its place with the members the app calls.
package org.videolan.libvlc.interfaces;

public interface IMedia {
  Stats getStats();

  void release();

  class VideoTrack {
    public int width;
    public int height;
  }

  class Stats {
    public int displayedPictures;
  }
}
