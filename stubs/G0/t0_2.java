// Stand-in for the builder of media3's audio format value (G0.u0_2).
package G0;

public final class t0_2 {
    public int a;
    public int b;
    public String c;
    public Object e;

    public t0_2(u0_2 format) {
        this.a = format.a;
        this.c = format.b;
        this.e = format.c;
        this.b = format.d;
    }

    public t0_2 d(Object value) {
        this.e = value;
        return this;
    }

    public u0_2 a() {
        return new u0_2(a, c, e, b);
    }
}
