// Stand-in for libVLC's IVLCVout: the real library's JNI code loads only on Android devices, so
// this plain Java interface takes its place with the members the app calls.
package org.videolan.libvlc.interfaces;

import android.view.Surface;

public interface IVLCVout {
  void setWindowSize(int width, int height);

  void setVideoSurface(Surface surface);

  void attachViews(OnNewVideoLayoutListener listener);

  void detachViews();

  interface OnNewVideoLayoutListener {
    void onNewVideoLayout(
        IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
  }
}
