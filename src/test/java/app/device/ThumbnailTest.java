/*
 * Robolectric tests for the thumbnail method channel, which turns an H.264 SPS, PPS and IDR into a
 * JPEG cover. Requests go through decode, which fills in default bytes, width and height arguments
 * and lets each test override them. Other tests call ThumbnailChannelHandler.copyPlane and
 * imageToJpeg directly on decoder images built by yuv, checking how strides, crop and maxWidth
 * shape the output.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.Image;

import com.recvio.reclink.MainActivity;

import example.DartSide;
import example.DecoderImage;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

    /**
     * more alternates keys and values that overwrite the defaults, so a test can drop an argument
     * by setting it to null.
     */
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
        // Parts are copied into a fixed 64-byte buffer; a total over 64 bytes would overflow it.
        ByteBuffer out = ByteBuffer.allocate(64);
        for (byte[] part : parts) {
            out.put(part);
        }
        byte[] bytes = new byte[out.position()];
        // flip sets the limit to the written length so exactly the joined bytes are read out.
        out.flip().get(bytes);
        return bytes;
    }

    @Test
    public void decodeReachesTheDecodersImage() {
        // 640x360 scaled down to maxWidth 320 keeps the aspect ratio, so the cover is 320x180.
        DartSide.Reply reply = decode(join(SPS, PPS, IDR), "width", 640, "height", 360, "maxWidth", 320, "quality", 80);
        byte[] jpeg = (byte[]) reply.result;
        Bitmap cover = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(320, cover.getWidth());
        assertEquals(180, cover.getHeight());
    }

    @Test
    public void decodeNamesTheMissingUnit() {
        // Each missing unit is named in the error, in the order SPS, PPS, then IDR.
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
            // change is an Object[], so Java passes it as the whole varargs array and each case
            // replaces exactly one argument; every value sits just outside what decode accepts.
            DartSide.Reply reply = decode(IDR, change);
            assertEquals(change[0] + "=" + change[1], "jieli_thumbnail_args", reply.errorCode);
        }
        // Methods other than decode answer not-implemented.
        assertTrue(dart.invoke(CH, "encode", null).notImplemented);
    }

    @Test
    public void decodeAfterTheEngineGoesAwayIsDisposed() {
        // After the activity is destroyed, decode answers with the disposed error code instead of
        // running.
        controller.destroy();
        assertEquals("jieli_thumbnail_disposed", decode(join(SPS, PPS, IDR)).errorCode);
    }

    /** A 4:2:0 image of the given crop, its chroma bytes counting up from 0. */
    static Image yuv(int width, int height, Rect crop) {
        // A 4:2:0 image carries width * height / 2 chroma bytes, half of them U and half V.
        byte[] chroma = new byte[width * height / 2];
        for (int i = 0; i < chroma.length; i++) {
            chroma[i] = (byte) i;
        }
        Image image = DecoderImage.yuv(width, height, new byte[width * height], chroma);
        image.setCropRect(crop);
        return image;
    }

    @Test
    public void copyPlaneFollowsStridesAndCrop() {
        Image image = yuv(8, 4, null);
        byte[] target = new byte[6];
        // 2x1 V block at (1, 1): from the buffer position 1, row 1 at 8, column 1 at pixel stride 2.
        ThumbnailChannelHandler.copyPlane(image.getPlanes()[2], 1, 1, 2, 1, target, 2, 1, 2);
        // The V block lands at offset 2 with a stride of 2 in the target, and other target bytes
        // stay zero.
        assertArrayEquals(new byte[]{0, 0, 0, 11, 0, 13}, target);
    }

    @Test
    public void imageToJpegKeepsTheEvenCropAndScalesDownToMaxWidth() {
        // Crop (2, 2)-(43, 32) is 41x30; keeping an even width gives 40x30, and maxWidth 480 is
        // larger, so there is no scaling.
        Bitmap kept = jpegBitmap(yuv(64, 48, new Rect(2, 2, 43, 32)), 480);
        assertEquals(40, kept.getWidth());
        assertEquals(30, kept.getHeight());
        // No crop, and 64 wide is over maxWidth 32, so the frame halves to 32x24.
        Bitmap scaled = jpegBitmap(yuv(64, 48, null), 32);
        assertEquals(32, scaled.getWidth());
        assertEquals(24, scaled.getHeight());
    }

    static Bitmap jpegBitmap(Image image, int maxWidth) {
        byte[] jpeg = ThumbnailChannelHandler.imageToJpeg(image, maxWidth, 90);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
