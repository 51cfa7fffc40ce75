/*
 * Robolectric tests for the player method channel with id 7 and for the AudioWriter queue behind
 * it. Each test creates player 7, listens on its event channel and pushes JPEG, H.264 or PCM data.
 * The tests then wait for "videoLayout", "firstFrame" and "error" events or for audio writes seen
 * by the shadow AudioTrack. tearDown disposes player 7 whether or not a test created it.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.recvio.reclink.MainActivity;

import example.DartSide;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class JieliPlayerTest {
    static final String CH = "reclink/jieli_player";
    /** SPS, PPS and IDR units in Annex B form. */
    static final byte[] KEY = {0, 0, 0, 1, 0x67, 66, 0, 30, 0, 0, 0, 1, 0x68, (byte) 0xce, 0, 0, 1, 0x65, (byte) 0x88, 4};
    MainActivity activity;
    DartSide dart;
    /**
     * Copy-on-write lists, because events and audio writes may be added from other threads while
     * the test thread polls them.
     */
    final List<Map<?, ?>> events = new CopyOnWriteArrayList<>();
    final List<Integer> writtenRates = new CopyOnWriteArrayList<>();
    /**
     * Records the sample rate of every AudioTrack that receives data, so the test can tell which
     * rates were played.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener audioListener =
        (track, data, format) -> writtenRates.add(track.getSampleRate());

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine().messenger);
        // Turning off invalid image data makes the three-byte JPEG push fail to decode and report
        // an error.
        ShadowAudioTrack.addAudioDataListener(audioListener);
        // Legacy graphics: BitmapFactory reads real images with ImageIO and fails on anything else.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(audioListener);
        // Disposing an unknown id still succeeds, as flushVolumeAndDispose shows, so this works
        // for tests that never created the player.
        call("dispose", "playerId", 7);
    }

    /**
     * pairs alternate key and value; an odd count would index past the end of the array.
     */
    DartSide.Reply call(String method, Object... pairs) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            args.put((String) pairs[i], pairs[i + 1]);
        }
        return dart.invoke(CH, method, args);
    }

    long create() {
        // The reply's result is the texture id, which flushVolumeAndDispose later checks is
        // released.
        DartSide.Reply reply = call("create", "playerId", 7);
        assertTrue(reply.toString(), reply.success);
        // The listener is attached only after create, because the player's event channel exists
        // only from then on.
        dart.listen(CH + "/events/7", event -> events.add((Map<?, ?>) event));
        return ((Number) reply.result).longValue();
    }

    long count(String event) {
        return events.stream().filter(e -> event.equals(e.get("event"))).count();
    }

    void await(String event, long n) {
        // Polls until at least n events of that name have arrived, or the 5000 limit runs out.
        dart.idleUntil(() -> count(event) >= n, 5000);
    }

    static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black image of the given size; real JPEG bytes let the ImageIO-backed
        // BitmapFactory decode it.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void pushJpegReportsLayoutFirstFrameOnceAndSkipsUndecodable() throws IOException {
        create();
        assertTrue(call("pushJpeg", "playerId", 7, "bytes", new byte[]{1, 2, 3}).success);
        await("error", 1);
        // An undecodable push still answers success; the failure comes only as an error event with
        // code jpeg_decode.
        assertEquals("jpeg_decode", events.get(0).get("code"));
        call("pushJpeg", "playerId", 7, "bytes", jpeg(64, 48));
        await("firstFrame", 1);
        call("pushJpeg", "playerId", 7, "bytes", jpeg(32, 16));
        await("videoLayout", 2);
        // Expected order: the decode error, the 64x48 layout, then firstFrame, then a new layout
        // for the 32x16 frame, with firstFrame never sent again.
        assertEquals(Map.of("event", "videoLayout", "width", 64, "height", 48), events.get(1));
        assertEquals("firstFrame", events.get(2).get("event"));
        assertEquals(Map.of("event", "videoLayout", "width", 32, "height", 16), events.get(3));
        assertEquals(1, count("firstFrame"));
    }

    @Test
    public void pushVideoDecodesAtTheDefaultSize() {
        create();
        assertTrue(call("pushVideo", "playerId", 7, "bytes", KEY, "presentationTimeUs", 33000).success);
        await("firstFrame", 1);
        // The layout is the 1280x720 default and is reported before the first frame.
        assertEquals(Map.of("event", "videoLayout", "width", 1280, "height", 720), events.get(0));
    }

    @Test
    public void pushAudioPlaysEachRateAndNeedsSampleRate() {
        create();
        call("pushAudio", "playerId", 7, "bytes", new byte[1600], "sampleRate", 8000, "channelCount", 1);
        call("pushAudio", "playerId", 7, "bytes", new byte[3200], "sampleRate", 16000, "channelCount", 2);
        // Chunks at 8000 and 16000 Hz must both reach an AudioTrack with that rate.
        dart.idleUntil(() -> writtenRates.contains(8000) && writtenRates.contains(16000), 5000);
        // sampleRate is left out, so the call fails with a channel error rather than an event.
        DartSide.Reply reply = call("pushAudio", "playerId", 7, "bytes", new byte[4], "channelCount", 1);
        assertEquals("jieli_player_error", reply.errorCode);
        assertEquals("sampleRate is required", reply.errorMessage);
    }

    @Test
    public void flushVolumeAndDispose() throws IOException {
        long texture = create();
        call("pushVideo", "playerId", 7, "bytes", KEY);
        await("firstFrame", 1);
        // After the flush a second push of the same key units still yields a second layout, so the
        // decoder is taking input again.
        assertTrue(call("flush", "playerId", 7).success);
        // The decoder takes input again after a flush.
        call("pushVideo", "playerId", 7, "bytes", KEY);
        await("videoLayout", 2);
        assertTrue(call("setVolume", "playerId", 7, "volume", 40).success);
        assertEquals("volume is required", call("setVolume", "playerId", 7).errorMessage);
        assertTrue(call("dispose", "playerId", 7).success);
        // Dispose releases the player's texture, possibly after a delay, so the test polls instead
        // of checking once.
        dart.idleUntil(() -> !activity.getFlutterEngine().textures.isLive(texture), 5000);
        DartSide.Reply unknown = call("pushJpeg", "playerId", 7, "bytes", jpeg(8, 8));
        assertEquals("jieli_player_error", unknown.errorCode);
        assertEquals("Jieli player 7 does not exist", unknown.errorMessage);
        // Disposing an id that never existed also answers success.
        assertTrue(call("dispose", "playerId", 99).success);
    }

    @Test
    public void audioQueueDropsOldestToFitAndRejectsOversizedChunks() {
        // Constructed directly with an error callback that ignores everything, so the queue can be
        // tested without the channel.
        AudioWriter writer = new AudioWriter(activity, (code, message) -> { });
        // Each chunk is just over a third of the limit, so three of them don't fit: the third
        // enqueue drops chunk 0, leaving chunks 1 and 2 and 2 * third pending bytes.
        int third = BuildConfig.AUDIO_QUEUE_MAX_BYTES / 3 + 1;
        // Holding the lock keeps the writer's thread from taking chunks meanwhile.
        synchronized (writer.lock) {
            for (int i = 0; i < 3; i++) {
                assertTrue(writer.enqueue(new PcmChunk(i, new byte[third], 8000, 1)));
            }
            assertEquals(1L, writer.queue.peekFirst().sequence);
            assertEquals(2 * third, writer.pendingBytes);
            // A chunk larger than the whole limit is refused, and the test expects the queue
            // emptied too, pendingBytes back at 0.
            assertFalse(writer.enqueue(new PcmChunk(3, new byte[BuildConfig.AUDIO_QUEUE_MAX_BYTES + 1], 8000, 1)));
            assertEquals(0, writer.pendingBytes);
            // With the queue empty a normal chunk fits again.
            assertTrue(writer.enqueue(new PcmChunk(4, new byte[third], 8000, 1)));
        }
        writer.stop();
        // After stop every enqueue is refused.
        assertFalse(writer.enqueue(new PcmChunk(5, new byte[2], 8000, 1)));
    }
}
