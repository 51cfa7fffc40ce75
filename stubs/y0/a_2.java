// Stand-in for media3's TTML deleted-text span marker.
package y0;

public class a_2 {
}
