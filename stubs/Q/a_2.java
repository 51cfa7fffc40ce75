// Stand-in for the media3 object selecting a relay overload.
package Q;

public class a_2 {
}
