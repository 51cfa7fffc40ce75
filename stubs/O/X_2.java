// Stand-in for a media3 ExoPlayer piece: f must be present, e receives playback parameters.
package O;

public class X_2 {
    public Object f;
    public Sink e;

    /** Receiver of playback parameters. */
    public interface Sink {
        void c(H.g0_2 parameters);
    }
}
