// Stand-in for a media3 listener that is only null-checked.
package g1;

public class g_2 {
}
