// Stand-in for the Flutter engine (FlutterEngine): one messenger, one texture registry, the attached plugins.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.renderer.k_2;
import io.flutter.plugin.editing.h_2;

public class FlutterEngine {
    public final h_2 messenger = new h_2();
    public final k_2 textures = new k_2();
    private final p1.a_2 binding;
    private final List<p1.b_2> plugins = new ArrayList<>();

    public FlutterEngine(Context context) {
        binding = new p1.a_2(context, messenger, textures);
    }

    public void addPlugin(p1.b_2 plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    public void destroy() {
        for (p1.b_2 plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
