// Stand-in for media3's CryptoInfo pattern holder: the platform crypto info and its pattern.
package B0;

import android.media.MediaCodec;

public final class k_2 {
    public final MediaCodec.CryptoInfo info;
    public final MediaCodec.CryptoInfo.Pattern pattern;

    public k_2(MediaCodec.CryptoInfo info) {
        this.info = info;
        this.pattern = new MediaCodec.CryptoInfo.Pattern(0, 0);
    }
}
