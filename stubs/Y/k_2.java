// Stand-in for media3's ExtractorInput: position h, length g and peekFully.
package Y;

public abstract class k_2 {
    public long g;
    public long h;

    public abstract boolean n(byte[] target, int offset, int length, boolean allowEndOfInput);
}
