// Stand-in for libVLC's LibVLC instance: the real library's JNI code loads only on Android
// devices, so this plain Java class takes its place. It keeps the instance options it is given.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
  public final List<String> options;

  public LibVLC(Context context, List<String> options) {
    this.options = new ArrayList<>(options);
  }

  public void release() {}
}
