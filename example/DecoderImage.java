// Stand-in for the device's H.264 decoder where Robolectric's codec falls short: buffers of the
// size the format asks for, and an output image (MediaCodec.getOutputImage). It decodes nothing:
// it lets the app's code after the decoder run.
package example;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.IHwBinder;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Input and output buffers hold the format's KEY_MAX_INPUT_SIZE, as a device decoder's do (the
 * host's hold 512 bytes). On a decoder configured without a surface, an output buffer reads as a
 * 4:2:0 image of the output format's size: its luma is the buffer's bytes (what Robolectric's codec
 * copied from the input), its chroma grey. Installed for every run by
 * src/test/resources/robolectric.properties.
 */
@Implements(MediaCodec.class)
public class DecoderImage extends ShadowMediaCodec {
    @RealObject
    MediaCodec codec;

    @Implementation
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            IHwBinder descramblerBinder, int flags) {
        super.native_configure(keys, values, surface, crypto, (Object) descramblerBinder, flags);
        int size = Arrays.asList(keys).indexOf(MediaFormat.KEY_MAX_INPUT_SIZE);
        if (size < 0) {
            return;
        }
        for (String field : new String[] {"inputBuffers", "outputBuffers"}) {
            ByteBuffer[] buffers = ReflectionHelpers.getField(this, field);
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = ByteBuffer.allocateDirect((Integer) values[size]);
            }
        }
    }

    @Implementation
    protected Image getOutputImage(int index) {
        ByteBuffer output = getBuffer(false, index);
        if (ReflectionHelpers.<Boolean>getField(codec, "mHasSurface") || output == null) {
            return null;
        }
        MediaFormat format = getOutputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        byte[] luma = new byte[width * height];
        ByteBuffer bytes = output.duplicate();
        bytes.get(luma, 0, Math.min(luma.length, bytes.remaining()));
        byte[] chroma = new byte[width * height / 2];
        Arrays.fill(chroma, (byte) 128);
        return yuv(width, height, luma, chroma);
    }

    /** A 4:2:0 image whose chroma planes share one buffer, V one byte after U (pixel stride 2). */
    public static Image yuv(int width, int height, byte[] luma, byte[] chroma) {
        Image.Plane[] planes = {
            plane(ByteBuffer.wrap(luma), width, 1),
            plane(ByteBuffer.wrap(chroma), width, 2),
            plane(ByteBuffer.wrap(chroma, 1, chroma.length - 1), width, 2)};
        return new Image() {
            { mIsImageValid = true; }
            public int getFormat() { return 35; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() { }
        };
    }

    static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
