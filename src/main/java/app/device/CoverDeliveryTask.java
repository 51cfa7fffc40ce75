package app.device;

import java.io.Serializable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CoverDeliveryTask implements Function0 {

    public final s1.i_2 callback;
    public final Serializable payload;
    public final int kind;

    public CoverDeliveryTask(s1.i_2 resultCallback, Serializable payload, int type) {
        kind = type;
        callback = resultCallback;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        if (kind == 0) {
            callback.c((byte[]) payload);
            return Unit.INSTANCE;
        } else {
            String message = ((Throwable) payload).getMessage();
            if (message == null) {
                message = "Unable to decode H.264 cover";
            }
            callback.a("jieli_thumbnail_decode", message, null);
            return Unit.INSTANCE;
        }
    }
}
