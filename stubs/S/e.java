// Stand-in for media3's MediaCodecUtil.DecoderQueryException.
package S;

public class e extends Exception {
}
