// Stand-in for media3's Cue.Builder: text a, line e/f/g, position h, text size j/k, size l, vertical type o.
package J;

public final class a_2 {
    public CharSequence a;
    public float e = -3.4028235E38F;
    public int f = Integer.MIN_VALUE;
    public int g = Integer.MIN_VALUE;
    public float h = -3.4028235E38F;
    public float j = -3.4028235E38F;
    public int k = Integer.MIN_VALUE;
    public float l = -3.4028235E38F;
    public int o = Integer.MIN_VALUE;

    public b_2 a() {
        return new b_2(a, null, null, null, e, f, g, h, Integer.MIN_VALUE, k, j, l, -3.4028235E38F, -16777216, o,
                0.0F, 0);
    }
}
