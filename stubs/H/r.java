// Stand-in for media3's Format.
package H;

public class r {
}
