// Stand-in for a media3 listener owner.
package G0;

public class b0 {
}
