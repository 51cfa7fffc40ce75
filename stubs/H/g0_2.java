// Stand-in for media3 playback parameters passed on by a relay; it only holds data.
package H;

public final class g0_2 {
    public final g0_2 base;
    public final long value;

    public g0_2(g0_2 base, long value) {
        this.base = base;
        this.value = value;
    }

    public static g0_2 a(g0_2 base, long value) {
        return new g0_2(base, value);
    }
}
