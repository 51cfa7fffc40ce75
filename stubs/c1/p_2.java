// Stand-in for a media3 effect component that must be present for an inline flush.
package c1;

public class p_2 {
}
