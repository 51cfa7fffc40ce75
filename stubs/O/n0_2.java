// Stand-in for a media3 ExoPlayer listener of playback parameters.
package O;

public interface n0_2 {
    void a(H.g0_2 parameters);
}
