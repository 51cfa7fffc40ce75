// Stand-in for media3's MediaCodecInfo: whether a format is supported.
package S;

public abstract class a_2 {
    public abstract boolean b(H.r format) throws e;
}
