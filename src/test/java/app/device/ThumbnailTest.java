package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import com.recvio.reclink.MainActivity;

import example.DartSide;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {
    static final String CH = "reclink/jieli_thumbnail";
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 66, 0, 30};
    static final byte[] PPS = {0, 0, 1, 0x68, (byte) 0xce, 6};
    static final byte[] IDR = {0, 0, 1, 0x65, (byte) 0x88, 4, 0};
    ActivityController<MainActivity> controller;
    DartSide dart;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new DartSide(controller.get().getFlutterEngine().messenger);
    }

    DartSide.Reply decode(Object bytes, Object... more) {
        Map<String, Object> args = new HashMap<>();
        args.put("bytes", bytes);
        args.put("width", 320);
        args.put("height", 240);
        for (int i = 0; i < more.length; i += 2) {
            args.put((String) more[i], more[i + 1]);
        }
        return dart.invoke(CH, "decode", args);
    }

    static byte[] join(byte[]... parts) {
        ByteBuffer out = ByteBuffer.allocate(64);
        for (byte[] part : parts) {
            out.put(part);
        }
        byte[] bytes = new byte[out.position()];
        out.flip().get(bytes);
        return bytes;
    }

    /** Robolectric's decoder copies input to output, so a parsed cover reaches the YUV step and stops there. */
    @Test
    public void decodeReachesTheDecodersImage() {
        DartSide.Reply reply = decode(join(SPS, PPS, IDR), "maxWidth", 160, "quality", 80);
        assertEquals("jieli_thumbnail_decode", reply.errorCode);
        assertEquals("Decoder returned no flexible YUV image", reply.errorMessage);
    }

    @Test
    public void decodeNamesTheMissingUnit() {
        assertEquals("H.264 cover has no SPS", decode(join(PPS, IDR)).errorMessage);
        assertEquals("H.264 cover has no PPS", decode(join(SPS, IDR)).errorMessage);
        DartSide.Reply reply = decode(join(SPS, PPS));
        assertEquals("jieli_thumbnail_decode", reply.errorCode);
        assertEquals("H.264 cover has no IDR frame", reply.errorMessage);
    }

    @Test
    public void badArgumentsAnswerArgsError() {
        Object[][] cases = {
            {"bytes", null}, {"width", null}, {"height", null}, {"width", 0}, {"height", 8193},
            {"bytes", new byte[0]}, {"bytes", new byte[2097153]}};
        for (Object[] change : cases) {
            DartSide.Reply reply = decode(IDR, change);
            assertEquals(change[0] + "=" + change[1], "jieli_thumbnail_args", reply.errorCode);
        }
        assertTrue(dart.invoke(CH, "encode", null).notImplemented);
    }

    @Test
    public void decodeAfterTheEngineGoesAwayIsDisposed() {
        controller.destroy();
        assertEquals("jieli_thumbnail_disposed", decode(join(SPS, PPS, IDR)).errorCode);
    }

    /** A 4:2:0 image whose chroma planes share one buffer, V one byte after U (pixel stride 2). */
    static Image yuv(int width, int height, Rect crop) {
        byte[] luma = new byte[width * height];
        byte[] chroma = new byte[width * height / 2];
        for (int i = 0; i < chroma.length; i++) {
            chroma[i] = (byte) i;
        }
        Image.Plane[] planes = {
            plane(ByteBuffer.wrap(luma), width, 1),
            plane(ByteBuffer.wrap(chroma), width, 2),
            plane(ByteBuffer.wrap(chroma, 1, chroma.length - 1), width, 2)};
        Image image = new Image() {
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
        image.setCropRect(crop);
        return image;
    }

    static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Test
    public void copyPlaneFollowsStridesAndCrop() {
        Image image = yuv(8, 4, null);
        byte[] target = new byte[6];
        // 2x1 V block at (1, 1): from the buffer position 1, row 1 at 8, column 1 at pixel stride 2.
        ThumbnailChannelHandler.copyPlane(image.getPlanes()[2], 1, 1, 2, 1, target, 2, 1, 2);
        assertArrayEquals(new byte[]{0, 0, 0, 11, 0, 13}, target);
    }

    /** The host's YuvImage can't encode: its NV21 luma goes to a grey JPEG through ImageIO instead. */
    @Implements(YuvImage.class)
    public static class LumaJpeg {
        @Implementation
        protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                int[] strides, int quality, OutputStream stream, byte[] storage) throws IOException {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < height; y++) {
                image.getRaster().setDataElements(0, y, width, 1, java.util.Arrays.copyOfRange(yuv,
                    offsets[0] + y * strides[0], offsets[0] + y * strides[0] + width));
            }
            return ImageIO.write(image, "jpg", stream);
        }
    }

    @Test
    @Config(shadows = LumaJpeg.class)
    public void imageToJpegKeepsTheEvenCropAndScalesDownToMaxWidth() {
        Bitmap kept = jpegBitmap(yuv(64, 48, new Rect(2, 2, 43, 32)), 480);
        assertEquals(40, kept.getWidth());
        assertEquals(30, kept.getHeight());
        Bitmap scaled = jpegBitmap(yuv(64, 48, null), 32);
        assertEquals(32, scaled.getWidth());
        assertEquals(24, scaled.getHeight());
    }

    static Bitmap jpegBitmap(Image image, int maxWidth) {
        byte[] jpeg = ThumbnailChannelHandler.imageToJpeg(image, maxWidth, 90);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
