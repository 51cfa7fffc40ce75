// Stand-in for the Flutter engine's texture registry (TextureRegistry): entries with distinct ids and real SurfaceTextures.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class k_2 {
    final Map<Long, TextureEntry> live = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();

    public TextureEntry createSurfaceTexture() {
        TextureEntry entry = new TextureEntry(nextId.getAndIncrement(), new SurfaceTexture(0), this);
        live.put(entry.a, entry);
        return entry;
    }

    /** Whether the texture with this id was handed out and not yet released. */
    public boolean isLive(long id) {
        return live.containsKey(id);
    }
}
