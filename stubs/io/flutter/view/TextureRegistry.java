// Stand-in for the Flutter engine's TextureRegistry: entries with distinct ids and real SurfaceTextures.
package io.flutter.view;

import android.graphics.SurfaceTexture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class TextureRegistry {
    private final Map<Long, SurfaceTextureEntry> live = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();

    public SurfaceTextureEntry createSurfaceTexture() {
        // Unlike the Flutter engine, which registers each new texture with its native renderer,
        // this stub only records the entry in its map, so nothing drawn into the texture appears
        // anywhere.
        SurfaceTextureEntry entry = new SurfaceTextureEntry(nextId.getAndIncrement(), new SurfaceTexture(0));
        live.put(entry.id(), entry);
        return entry;
    }

    /** Whether the texture with this id was handed out and not yet released. */
    public boolean isLive(long id) {
        return live.containsKey(id);
    }

    public final class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture;
        private boolean released;

        SurfaceTextureEntry(long id, SurfaceTexture surfaceTexture) {
            this.id = id;
            this.surfaceTexture = surfaceTexture;
        }

        public long id() {
            return id;
        }

        public SurfaceTexture surfaceTexture() {
            return surfaceTexture;
        }

        public synchronized void release() {
            if (released) {
                return;
            }
            released = true;
            live.remove(id);
            surfaceTexture.release();
        }
    }
}
