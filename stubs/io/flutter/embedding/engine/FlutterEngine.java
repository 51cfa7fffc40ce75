// Stand-in for the Flutter engine's FlutterEngine: one messenger, one texture registry, the attached plugins.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.view.TextureRegistry;

public class FlutterEngine {
    public final DartMessenger messenger = new DartMessenger();
    public final TextureRegistry textures = new TextureRegistry();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context, messenger, textures);
    }

    /**
     * Unlike Flutter's plugin registry, which skips a second plugin of an already registered
     * class, this stub attaches it again.
     */
    public void addPlugin(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
