/*
 * Answers a Flutter method-channel result with the outcome of one cover decode, when invoked as a
 * Kotlin Function0.
 */
package app.device;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CoverDeliveryTask implements Function0 {

    public final MethodChannel.Result callback;
    public final Serializable payload;
    public final int kind;

    public CoverDeliveryTask(MethodChannel.Result resultCallback, Serializable payload, int type) {
        kind = type;
        callback = resultCallback;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        // Kind 0 means the payload is the JPEG byte array. Any other kind is read as a Throwable,
        // and a null message falls back to a fixed text under the error code
        // jieli_thumbnail_decode.
        if (kind == 0) {
            callback.success((byte[]) payload);
            return Unit.INSTANCE;
        } else {
            String message = ((Throwable) payload).getMessage();
            if (message == null) {
                message = "Unable to decode H.264 cover";
            }
            callback.error("jieli_thumbnail_decode", message, null);
            return Unit.INSTANCE;
        }
    }
}
