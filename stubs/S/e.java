// Stand-in for media3's MediaCodecUtil.DecoderQueryException.
package S;

public class e extends Exception {
    public e(Throwable cause) {
        super("Failed to query underlying media codecs", cause);
    }
}
