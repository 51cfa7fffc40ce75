// Stand-in for the media3 object owning a format tracker.
package G0;

public class l_2 {
}
