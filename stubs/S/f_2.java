// Stand-in for media3's MediaCodecUtil.ScoreProvider.
package S;

public interface f_2 {
    int d(Object item);
}
