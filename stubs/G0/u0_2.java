// Stand-in for a media3 audio format value (mime type b, c, and ints a, d); compared by value.
package G0;

import java.util.Objects;

public final class u0_2 {
    public final int a;
    public final String b;
    public final Object c;
    public final int d;

    public u0_2(int a, String b, Object c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    /** A builder starting from this format. */
    public t0_2 a() {
        return new t0_2(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof u0_2)) {
            return false;
        }
        u0_2 other = (u0_2) o;
        return a == other.a && d == other.d && Objects.equals(b, other.b) && Objects.equals(c, other.c);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b, c, d);
    }
}
