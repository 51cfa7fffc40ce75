// Stand-in for the Flutter engine's loader start-up: the loader and its JNI bridge.
package loader;

public class EngineInit {
    public Loader loader;

    /** The Flutter loader. */
    public static class Loader {
        public Jni jni;
    }

    /** The engine's JNI bridge. */
    public interface Jni {
        void prefetchDefaultFontManager();
    }
}
