// Stand-in for the Flutter engine's plugin binding (FlutterPlugin.FlutterPluginBinding): a context, c messenger, d textures.
package p1;

import android.content.Context;

public final class a_2 {
    public final Context a;
    public final io.flutter.plugin.editing.h_2 c;
    public final io.flutter.embedding.engine.renderer.k_2 d;

    public a_2(Context context, io.flutter.plugin.editing.h_2 messenger,
            io.flutter.embedding.engine.renderer.k_2 textures) {
        this.a = context;
        this.c = messenger;
        this.d = textures;
    }
}
