// Stand-in for media3's multiple-input video graph: its GL objects provider.
package video;

import android.opengl.EGLDisplay;

public class MultiInputGraph {
    public ObjectsProvider objectsProvider;

    /** media3's GL objects provider. */
    public interface ObjectsProvider {
        void release(EGLDisplay display) throws Exception;
    }
}
