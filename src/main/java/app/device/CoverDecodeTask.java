/*
 * Decodes one H.264 cover frame into JPEG bytes and hands the outcome to the decoder's handler
 * instead of answering on this thread. Success and failure both become a CoverDeliveryTask: kind 0
 * carries the JPEG bytes and kind 1 carries the caught error. The Flutter result is therefore
 * answered in either case.
 */
package app.device;

import app.plugin.DeferredAction;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public final class CoverDecodeTask implements Runnable {
    public final ThumbnailChannelHandler decoder;
    public final byte[] data;
    public final int width;
    public final int height;
    public final int maxWidth;
    public final int quality;
    public final MethodChannel.Result callback;

    public CoverDecodeTask(
            ThumbnailChannelHandler thumbnailChannelHandler,
            byte[] data,
            int width,
            int height,
            int maxWidth,
            int quality,
            MethodChannel.Result callback) {
        decoder = thumbnailChannelHandler;
        this.data = data;
        this.width = width;
        this.height = height;
        this.maxWidth = maxWidth;
        this.quality = quality;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Catching Throwable rather than Exception means even Error subclasses from the decoder
        // reach the callback, so the Dart call is never left without an answer.
        try {
            byte[] jpegData = ThumbnailChannelHandler.decodeH264Cover(data, width, height, maxWidth, quality);

            Log.d("JieliThumbnail", "Decoded " + width + "x" + height + " Jieli cover to " + jpegData.length + " JPEG bytes");

            CoverDeliveryTask task = new CoverDeliveryTask(callback, jpegData, 0);
            decoder.handler.post(new DeferredAction(20, decoder, task));
        } catch (Throwable error) {
            Log.e("JieliThumbnail", "Unable to decode " + width + "" + height + " Jieli cover", error);

            CoverDeliveryTask task = new CoverDeliveryTask(callback, error, 1);
            decoder.handler.post(new DeferredAction(20, decoder, task));
        }
    }
}
