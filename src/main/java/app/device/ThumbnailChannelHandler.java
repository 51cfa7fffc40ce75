/*
 * Serves a method channel whose decode call turns a small H.264 payload into a JPEG cover image.
 * Arguments are checked on the calling thread, then a copy of the bytes is handed to a
 * CoverDecodeTask on a single-thread executor along with the channel result. decodeH264Cover
 * splits the payload into Annex B NAL units, checks for SPS, PPS and IDR units, and runs a
 * synchronous MediaCodec decode. imageToJpeg packs the decoded YUV planes into NV21 with
 * copyPlane, compresses the frame to JPEG and downscales it when it is wider than maxWidth. The
 * disposed flag and executor shutdown stop new work from being accepted.
 */
package app.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class ThumbnailChannelHandler implements MethodChannel.MethodCallHandler {
    public final MethodChannel channel;
    public final Handler handler;
    public final ExecutorService executor;
    public volatile boolean disposed = false;

    public ThumbnailChannelHandler(BinaryMessenger messenger) {
        channel = new MethodChannel(
            messenger,
            "reclink/jieli_thumbnail");
        handler = new Handler(Looper.getMainLooper());
        // With a single worker thread, covers are decoded one at a time in the order they arrive,
        // so this class never runs two of its decoders at once.
        executor = Executors.newSingleThreadExecutor(new ThumbnailThreadFactory());
        channel.setMethodCallHandler(this);
    }

    /**
     * Called when the engine goes away. Later calls answer jieli_thumbnail_disposed; covers already
     * queued still finish and answer, then the thread ends.
     */
    public void dispose() {
        disposed = true;
        executor.shutdown();
    }

    @Override
    public void onMethodCall(
        MethodCall call,
        MethodChannel.Result result
    ) {
        // decode is the only method answered; every other name gets notImplemented.
        if (!"decode".equals(call.method)) {
            result.notImplemented();
            return;
        }
        if (disposed) {
            result.error("jieli_thumbnail_disposed", "Thumbnail decoder is disposed", null);
            return;
        }
        try {
            // Arguments that are not a map are treated as empty, so each required key then fails
            // with its own "is required" message.
            Map<?, ?> arguments = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : kotlin.collections.MapsKt.emptyMap();
            Object rawBytes = arguments.get("bytes");
            byte[] bytes = rawBytes instanceof byte[] ? (byte[]) rawBytes : null;
            if (bytes == null) {
                throw new IllegalArgumentException("bytes is required");
            }
            Object rawWidth = arguments.get("width");
            Number widthNumber = rawWidth instanceof Number ? (Number) rawWidth : null;
            // intValue truncates fractional numbers, so a width of 320.7 becomes 320.
            Integer width = widthNumber == null
                ? null
                : widthNumber.intValue();
            if (width == null) {
                throw new IllegalArgumentException("width is required");
            }
            Object rawHeight = arguments.get("height");
            Number heightNumber = rawHeight instanceof Number ? (Number) rawHeight : null;
            Integer height = heightNumber == null
                ? null
                : heightNumber.intValue();
            if (height == null) {
                throw new IllegalArgumentException("height is required");
            }
            Object rawMaxWidth = arguments.get("maxWidth");
            Number maxWidthNumber = rawMaxWidth instanceof Number ? (Number) rawMaxWidth : null;
            Integer rawMaxWidthInt = maxWidthNumber == null
                ? null
                : maxWidthNumber.intValue();
            // A missing or non-numeric maxWidth falls back to 480 before being clamped to 64..1920.
            int maxWidth = kotlin.ranges.RangesKt.coerceIn(rawMaxWidthInt == null ? 480 : rawMaxWidthInt, 64, 1920);
            Object rawQuality = arguments.get("quality");
            Number qualityNumber = rawQuality instanceof Number ? (Number) rawQuality : null;
            Integer rawQualityInt = qualityNumber == null
                ? null
                : qualityNumber.intValue();
            // A missing quality defaults to 72, and out-of-range values are clamped, so 150
            // becomes 100 and 0 becomes 1.
            int quality = kotlin.ranges.RangesKt.coerceIn(rawQualityInt == null ? 72 : rawQualityInt, 1, 100);
            // Accepted dimensions run from 1 to 8192 on each side.
            if (width < 1 || width >= 8193 || height < 1 || height >= 8193) {
                throw new IllegalArgumentException(
                    "Invalid cover dimensions: " + width + "x" + height);
            }
            // The payload must hold between 1 and 2097152 bytes, the same 2048 * 1024 figure used
            // later as the decoder's maximum input size.
            if (bytes.length == 0 || bytes.length > 2097152) {
                throw new IllegalArgumentException("Invalid H.264 cover payload");
            }
            // The background task gets its own copy, so later changes to the caller's array cannot
            // reach it.
            byte[] input = Arrays.copyOf(bytes, bytes.length);
            executor.execute(new CoverDecodeTask(this, input, width, height, maxWidth, quality, result));
        } catch (Throwable error) {
            // Every failure here is answered as an argument error, including the
            // RejectedExecutionException that execute throws if dispose shut the executor down
            // after the disposed check.
            result.error("jieli_thumbnail_args", error.getMessage(), null);
        }
    }

    /**
     * Decodes the whole payload as a single sample with presentation time 0 and returns the JPEG
     * of the first non-config output frame that carries that time. It throws if the payload lacks
     * an SPS, PPS or IDR unit, or if the decoder produces no such frame within about four seconds.
     */
    public static byte[] decodeH264Cover(
        byte[] data,
        int width,
        int height,
        int maxWidth,
        int quality
    ) throws IOException {
        // Locate the Annex B start codes (00 00 01 or 00 00 00 01).
        List<kotlin.Pair<Integer, Integer>> starts = new ArrayList<>();
        int index = 0;
        while (index + 3 < data.length) {
            // The 3-byte code is tested first and the 4-byte code only when it fails: for 00 00 00
            // 01 67 the test at index 0 fails on the third byte, the 4-byte form matches, and (0,
            // 4) is recorded. Scanning stops when fewer than four bytes remain, so a start code in
            // the last three bytes is not found.
            int startCodeLength = ((data[index] == 0) && (data[index + 1] == 0) && (data[index + 2] == 1))
                ? 3
                : ((index + 4 <= data.length)
                    && (data[index] == 0)
                    && (data[index + 1] == 0)
                    && (data[index + 2] == 0)
                    && (data[index + 3] == 1))
                    ? 4
                    : 0;
            if (startCodeLength > 0) {
                starts.add(new kotlin.Pair<>(index, startCodeLength));
                index += startCodeLength;
            } else {
                index += 1;
            }
        }
        // Each NAL unit runs from the end of its start code to the next start code.
        List<byte[]> units = new ArrayList<>();
        for (int currentIndex = 0; currentIndex < starts.size(); currentIndex++) {
            kotlin.Pair<Integer, Integer> start = starts.get(currentIndex);
            int start0 = start.getFirst();
            int codeLength = start.getSecond();
            int nalStart = start0 + codeLength;
            int nextStart = (currentIndex + 1) < starts.size()
                ? starts.get(currentIndex + 1).getFirst()
                : data.length;
            // Back-to-back start codes produce empty units, which are dropped here, so the first()
            // calls below never see an empty array.
            byte[] nal = (nalStart < nextStart) ? kotlin.collections.ArraysKt.copyOfRange(data, nalStart, nextStart) : null;
            if (nal != null) {
                units.add(nal);
            }
        }
        byte[] sps = null;
        for (byte[] unit : units) {
            // The low five bits of the NAL header are the unit type: 7 is an SPS, 8 a PPS and 5 an
            // IDR slice. Only the first match of each is used.
            int i = kotlin.collections.ArraysKt.first(unit) & 31;
            if (i == 7) {
                sps = unit;
                break;
            }
        }
        if (sps == null) {
            throw new IllegalArgumentException("H.264 cover has no SPS");
        }
        byte[] pps = null;
        for (byte[] payload : units) {
            int i = kotlin.collections.ArraysKt.first(payload) & 31;
            if (i == 8) {
                pps = payload;
                break;
            }
        }
        if (pps == null) {
            throw new IllegalArgumentException("H.264 cover has no PPS");
        }
        boolean hasIdr = false;
        for (byte[] unit : units) {
            if ((kotlin.collections.ArraysKt.first(unit) & 31) == 5) {
                hasIdr = true;
                break;
            }
        }
        if (!hasIdr) {
            throw new IllegalArgumentException("H.264 cover has no IDR frame");
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        int spsLength = sps.length;
        // copyOf pads the start code with zeros up to the full length, and arraycopy fills that
        // tail, giving each parameter set a 4-byte start code.
        byte[] csd0 = Arrays.copyOf(new byte[]{0, 0, 0, 1}, spsLength + 4);
        System.arraycopy(sps, 0, csd0, 4, spsLength);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
        int ppsLength = pps.length;
        byte[] csd1 = Arrays.copyOf(new byte[]{0, 0, 0, 1}, ppsLength + 4);
        System.arraycopy(pps, 0, csd1, 4, ppsLength);
        format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2048 * 1024);
        // The flexible YUV colour format, with no output surface passed to configure, is what lets
        // getOutputImage return planes that imageToJpeg can read.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        if (Build.VERSION.SDK_INT >= 30) {
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }

        MediaCodec decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        try {
            decoder.configure(format, null, null, 0);
            decoder.start();
            // Waits up to one second (1000000 microseconds) for an input buffer.
            int inputIndex = decoder.dequeueInputBuffer(1000000L);
            if (inputIndex < 0) {
                throw new IllegalStateException("Timed out waiting for H.264 input buffer");
            }
            ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
            if (inputBuffer == null) {
                throw new IllegalStateException("H.264 input buffer is unavailable");
            }
            ((Buffer) inputBuffer).clear();
            if (data.length > inputBuffer.remaining()) {
                throw new IllegalStateException("H.264 cover exceeds input buffer");
            }
            inputBuffer.put(data);
            // Presentation time 0 is the value the output loop matches to recognise the cover
            // frame.
            decoder.queueInputBuffer(inputIndex, 0, data.length, 0L, 0);

            inputIndex = decoder.dequeueInputBuffer(1000000L);
            if (inputIndex < 0) {
                throw new IllegalStateException("Timed out waiting for H.264 EOS input buffer");
            }
            inputBuffer = decoder.getInputBuffer(inputIndex);
            if (inputBuffer != null) {
                ((Buffer) inputBuffer).clear();
            }
            // An empty end-of-stream buffer marks the end of input, which prompts the decoder to
            // emit the frame it holds instead of waiting for more data.
            decoder.queueInputBuffer(inputIndex, 0, 0, 1L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The loop polls in 50 ms steps until a cover is made, the four-second deadline
            // passes, or end of stream arrives with no cover.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(4000L);
            boolean eosReached = false;
            byte[] cover = null;
            while (true) {
                if (cover == null && System.nanoTime() < deadline) {
                    int outputIndex = decoder.dequeueOutputBuffer(info, 50000L);
                    // Format changes and empty polls are skipped, as are any other negative
                    // indices, since only indices of 0 or more are handled below.
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                            || outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // MediaCodec has no decoded cover yet.
                    } else if (outputIndex >= 0) {
                        eosReached = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            != 0;
                        boolean configOnly =
                            (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        // Config buffers are skipped, and only the frame carrying time 0 becomes
                        // the cover; the image is closed before its buffer is released.
                        if (!configOnly && info.presentationTimeUs == 0L) {
                            Image image = decoder.getOutputImage(outputIndex);
                            if (image == null) {
                                throw new IllegalStateException(
                                    "Decoder returned no flexible YUV image");
                            }
                            try {
                                cover = imageToJpeg(image, maxWidth, quality);
                            } finally {
                                image.close();
                            }
                        }
                        decoder.releaseOutputBuffer(outputIndex, false);
                    }
                    // If the end-of-stream buffer carries the cover itself, cover is already set,
                    // so the next pass leaves through the outer break.
                    if (eosReached && cover == null) {
                        break;
                    }
                    continue;
                }
                break;
            }
            if (cover == null) {
                throw new IllegalStateException(
                    eosReached
                        ? "H.264 cover reached EOS without a decoded frame"
                        : "Timed out waiting for decoded H.264 cover");
            }
            return cover;
        } finally {
            // Stop and release run on every path once the decoder exists, and failures in either
            // are swallowed so the original exception or result is kept.
            try {
                decoder.stop();
            } catch (Throwable ignored) {
            }
            try {
                decoder.release();
            } catch (Throwable ignored) {
            }
        }
    }

    public static byte[] imageToJpeg(Image image, int maxWidth, int quality) {
        Rect crop = image.getCropRect();
        // Masking with -2 clears the lowest bit, rounding each side down to an even number (641
        // becomes 640) so the half-resolution chroma planes divide evenly.
        int cropWidth = crop.width() & -2;
        int cropHeight = crop.height() & -2;
        if (cropWidth <= 0 || cropHeight <= 0) {
            throw new IllegalArgumentException("Decoded cover has invalid dimensions");
        }
        Image.Plane[] planes = image.getPlanes();
        if (planes.length != 3) {
            throw new IllegalArgumentException(
                "Decoded YUV cover has " + planes.length + " planes");
        }
        // Pack the planes as NV21: full Y plane followed by interleaved V/U samples.
        byte[] yuv = new byte[cropWidth * cropHeight * 3 / 2];
        copyPlane(planes[0], crop.left, crop.top, cropWidth, cropHeight, yuv, 0, 0, 1);
        // The planes arrive as Y, U, V, so plane 2 (V) fills the even chroma slots and plane 1 (U)
        // the odd ones, both starting right after the Y bytes.
        copyPlane(
            planes[2],
            crop.left / 2,
            crop.top / 2,
            cropWidth / 2,
            cropHeight / 2,
            yuv,
            cropWidth * cropHeight,
            0,
            2
        );
        copyPlane(
            planes[1],
            crop.left / 2,
            crop.top / 2,
            cropWidth / 2,
            cropHeight / 2,
            yuv,
            cropWidth * cropHeight,
            1,
            2
        );
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(
            yuv,
            ImageFormat.NV21,
            cropWidth,
            cropHeight,
            null);
        if (!yuvImage.compressToJpeg(new Rect(0, 0, cropWidth, cropHeight), quality, stream)) {
            throw new IllegalStateException("Unable to encode cover JPEG");
        }
        byte[] jpeg = stream.toByteArray();
        // Covers no wider than maxWidth are returned as first encoded; wider ones are decoded,
        // scaled and encoded again at the same quality.
        if (cropWidth <= maxWidth) {
            return jpeg;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            throw new IllegalStateException("Unable to resize cover JPEG");
        }
        // Height keeps the aspect ratio: a 1280x720 crop with maxWidth 480 gives 480 / 1280 * 720
        // = 270.
        int height = (int) Math.round(
            (double) maxWidth / cropWidth * cropHeight);
        Bitmap scaled = Bitmap.createScaledBitmap(
            bitmap,
            maxWidth,
            Math.max(1, height),
            true);
        // createScaledBitmap can return the source bitmap itself, so the original is recycled only
        // when a new one was made; the scaled one is recycled in the finally block below.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                throw new IllegalStateException("Unable to compress resized cover JPEG");
            }
            return output.toByteArray();
        } finally {
            scaled.recycle();
        }
    }

    /**
     * Copies a width by height block of one image plane into target, walking the source with the
     * plane's own row and pixel strides. Output samples are spaced pixelStride apart and shifted
     * by channelOffset, which is how the U and V planes interleave. Reads use absolute get on a
     * duplicate, so the plane buffer's own position is left unchanged.
     */
    public static void copyPlane(
        Image.Plane source,
        int cropX,
        int cropY,
        int width,
        int height,
        byte[] target,
        int targetOffset,
        int channelOffset,
        int pixelStride
    ) {
        ByteBuffer buffer = source.getBuffer().duplicate();
        int base = buffer.position();
        int y = 0;
        while (y < height) {
            // With row stride 1024, pixel stride 2, cropX 4, cropY 0 and y 1, the row starts at
            // base + 1024 + 8.
            int rowStart = ((source.getRowStride() * (cropY + y)) + (source.getPixelStride() * cropX))
                + base;
            // Each output row takes width * pixelStride bytes; for chroma that is cropWidth / 2 *
            // 2 = cropWidth, the NV21 row length for the VU data.
            int targetRow = targetOffset + (y * width * pixelStride);
            int x = 0;
            while (x < width) {
                target[targetRow + (x * pixelStride) + channelOffset] = buffer.get(rowStart);
                x += 1;
                rowStart += source.getPixelStride();
            }
            y += 1;
        }
    }
}
