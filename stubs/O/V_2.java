// Stand-in for a media3 ExoPlayer piece linking to its owner f.
package O;

public class V_2 {
    public X_2 f;
}
