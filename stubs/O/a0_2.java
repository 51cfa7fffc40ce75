// Stand-in for a media3 effect listener.
package O;

public interface a0_2 {
}
