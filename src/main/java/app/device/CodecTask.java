/*
 * Runs one of three jobs against a VideoPlayer, chosen by the mode given at construction: flush
 * and restart its MediaCodec, tear the player down, or drain and paint pending MJPEG frames. The
 * drain job shares the player's pendingFrameBytes slot and drainScheduled flag with whatever
 * stores frames, and it touches both only under the player's lock. Each decoded frame is
 * letterboxed onto the player's surface through a canvas and reported as a videoLayout event.
 */
package app.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaCodec;

public final class CodecTask implements Runnable {
    /**
     * 0 selects the flush job, 1 the teardown job, and any other value the MJPEG drain loop.
     */
    public final int mode;
    public final VideoPlayer owner;

    public CodecTask(VideoPlayer player, int mode) {
        this.mode = mode;
        owner = player;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                VideoPlayer player = this.owner;
                // A flush invalidates all earlier codec buffer indices, so the stored frames and
                // free input indices are dropped with it. In asynchronous mode the codec hands out
                // input buffers again only after start().
                player.pendingFrames.clear();
                player.freeInputBuffers.clear();
                // Any failure from flush or start is swallowed, so the task returns after the
                // lists are cleared.
                try {
                    MediaCodec codec = player.codec;
                    if (codec != null) {
                        codec.flush();
                        codec.start();
                    }
                } catch (Throwable ignored) {
                }

                return;
            case 1:
                player = this.owner;
                // The codec is reset before the surface and texture entry are released, and
                // quitSafely comes last, so messages already due on the decoder thread still run
                // before it stops.
                player.resetCodec();

                try {
                    player.surface.release();
                } catch (Throwable ignored) {
                }

                try {
                    player.textureEntry.release();
                } catch (Throwable ignored) {
                }

                player.decoderThread.quitSafely();
                return;
            default:
                player = this.owner;

                // Render pending MJPEG frames until none is left or the player is released.
                while (true) {
                    // This is checked before every frame, so a release ends the loop and drops any
                    // frame still waiting.
                    if (player.released) {
                        synchronized (player.lock) {
                            player.pendingFrameBytes = null;
                            player.drainScheduled = false;
                        }
                        return;
                    }

                    byte[] frame;
                    // Taking the frame and clearing the slot under the lock means only the newest
                    // stored frame is painted, and drainScheduled is cleared in the same locked
                    // step that finds the slot empty.
                    synchronized (player.lock) {
                        frame = player.pendingFrameBytes;
                        player.pendingFrameBytes = null;
                        if (frame == null) {
                            player.drainScheduled = false;
                        }
                    }

                    if (frame == null) {
                        return;
                    }

                    // An active codec is reset before painting, so the canvas rather than the
                    // decoder draws on the surface.
                    if (player.codec != null) {
                        player.resetCodec();
                    }

                    Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                    if (bitmap == null) {
                        // A frame that cannot be decoded is reported and skipped, and the loop
                        // goes on to the next one.
                        player.sendError(
                            "jpeg_decode",
                            "Unable to decode MJPEG frame");
                        continue;
                    }

                    try {
                        // The buffer size follows each frame, so the canvas normally matches the
                        // bitmap and the scale below works out to 1.
                        player.surfaceTexture.setDefaultBufferSize(bitmap.getWidth(), bitmap.getHeight());
                        Canvas canvas = player.surface.lockCanvas(null);

                        try {
                            canvas.drawColor(Color.BLACK);
                            // Fits the bitmap inside the canvas and centres it: a 640x480 frame on
                            // a 1280x720 canvas gives scale min(2.0, 1.5) = 1.5, a 960x720
                            // rectangle, left 160 and top 0.
                            float scale = Math.min(
                                (float) canvas.getWidth() / (float) bitmap.getWidth(),
                                (float) canvas.getHeight() / (float) bitmap.getHeight());
                            int width = (int) (bitmap.getWidth() * scale);
                            int height = (int) (bitmap.getHeight() * scale);
                            int left = (canvas.getWidth() - width) / 2;
                            int top = (canvas.getHeight() - height) / 2;
                            canvas.drawBitmap(
                                bitmap,
                                null,
                                new Rect(left, top, left + width, top + height),
                                VideoPlayer.paint);
                        } finally {
                            player.surface.unlockCanvasAndPost(canvas);
                        }

                        player.sendEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{
                            new kotlin.Pair<>("event", "videoLayout"),
                            new kotlin.Pair<>("width", bitmap.getWidth()),
                            new kotlin.Pair<>("height", bitmap.getHeight())}));
                        // firstFrame is sent once for as long as firstFrameSent stays true, while
                        // videoLayout is sent for every painted frame.
                        if (!player.firstFrameSent) {
                            player.firstFrameSent = true;
                            player.sendEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair<>("event", "firstFrame")));
                        }
                    } catch (Throwable error) {
                        // On a render failure the bitmap is recycled even if sending the error
                        // throws, and then the loop moves on.
                        try {
                            player.sendError(
                                "jpeg_render",
                                error.getMessage() != null ? error.getMessage() : "Unable to render MJPEG frame");
                        } finally {
                            bitmap.recycle();
                        }

                        continue;
                    }

                    bitmap.recycle();
                }
        }
    }
}
