// Stand-in for media3's ParsableByteArray: data a, position b, limit c.
package K;

public class t_2 {
    public byte[] a;
    public int b;
    public int c;

    public t_2() {
        this.a = G_2.b;
    }

    /** Bytes left to read. */
    public int a() {
        return c - b;
    }

    /** Resets to limit bytes, growing the array when it is too short. */
    public void J(int limit) {
        K(a.length < limit ? new byte[limit] : a, limit);
    }

    public void K(byte[] data, int limit) {
        this.a = data;
        this.c = limit;
        this.b = 0;
    }

    public void M(int position) {
        if (position < 0 || position > c) {
            throw new IllegalArgumentException();
        }
        this.b = position;
    }

    public int readUnsignedByte() {
        return a[b++] & 0xFF;
    }

    public int readUnsignedShort() {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readInt() {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }
}
