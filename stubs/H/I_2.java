// Stand-in for a media3 Player state value given to its listeners.
package H;

public class I_2 {
}
