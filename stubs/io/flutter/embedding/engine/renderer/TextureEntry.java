// Stand-in for the Flutter engine's texture entry (TextureRegistry.SurfaceTextureEntry): a id, a real SurfaceTexture.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

public final class TextureEntry {
    public final long a;
    public final SurfaceTexture surfaceTexture;
    private final k_2 registry;
    private boolean released;

    TextureEntry(long id, SurfaceTexture surfaceTexture, k_2 registry) {
        this.a = id;
        this.surfaceTexture = surfaceTexture;
        this.registry = registry;
    }

    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        registry.live.remove(a);
        surfaceTexture.release();
    }
}
