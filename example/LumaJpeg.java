// Stand-in for the platform's JPEG encoder (YuvImage.compressToJpeg's native part), which the host
// can't run: the NV21 luma goes to a grey JPEG through ImageIO.
package example;

import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Installed for every run by src/test/resources/robolectric.properties. */
@Implements(YuvImage.class)
public class LumaJpeg {
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
            int[] strides, int quality, OutputStream stream, byte[] storage) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < height; y++) {
            image.getRaster().setDataElements(0, y, width, 1, Arrays.copyOfRange(yuv,
                offsets[0] + y * strides[0], offsets[0] + y * strides[0] + width));
        }
        return ImageIO.write(image, "jpg", stream);
    }
}
