// Stand-in for a media3 task carrying an updated format to its listener; it only holds data.
package G0;

public final class a0_2 {
    public final int kind;
    public final Object owner;
    public final u0_2 format;

    public a0_2(int kind, Object owner, u0_2 format) {
        this.kind = kind;
        this.owner = owner;
        this.format = format;
    }
}
