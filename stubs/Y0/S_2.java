// Stand-in for Guava's ImmutableMap.
package Y0;

public abstract class S_2 {
}
