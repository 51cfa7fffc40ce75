// Stand-in for a media3 object handed to a listener.
package H;

public class O_2 {
}
