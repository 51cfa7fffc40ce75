package app.device;

import app.plugin.DeferredAction;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public final class CoverDecodeTask implements Runnable {
    public final ThumbnailChannelHandler decoder;
    public final byte[] data;
    public final int width;
    public final int height;
    public final int lumaStride;
    public final int chromaStride;
    public final MethodChannel.Result callback;

    public CoverDecodeTask(
            ThumbnailChannelHandler thumbnailChannelHandler,
            byte[] memorySink,
            int width,
            int height,
            int lumaStride,
            int chromaStride,
            MethodChannel.Result callback) {
        decoder = thumbnailChannelHandler;
        data = memorySink;
        this.width = width;
        this.height = height;
        this.lumaStride = lumaStride;
        this.chromaStride = chromaStride;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            byte[] jpegData = ThumbnailChannelHandler.decodeH264Cover(data, width, height, lumaStride, chromaStride);

            Log.d("JieliThumbnail", "Decoded " + width + "x" + height + " Jieli cover to " + jpegData.length + " JPEG bytes");

            CoverDeliveryTask task = new CoverDeliveryTask(callback, jpegData, 0);
            DeferredAction preferredDurationAction = new DeferredAction(20, decoder, task);
            decoder.handler.post(preferredDurationAction);
        } catch (Throwable error) {
            Log.e("JieliThumbnail", "Unable to decode " + width + "" + height + " Jieli cover", error);

            CoverDeliveryTask task = new CoverDeliveryTask(callback, error, 1);
            DeferredAction preferredDurationAction = new DeferredAction(20, decoder, task);
            decoder.handler.post(preferredDurationAction);
        }
    }
}
