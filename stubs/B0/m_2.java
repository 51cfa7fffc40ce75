// Stand-in for the Flutter engine's channels: kind 18 BasicMessageChannel, 20 EventChannel, 21 MethodChannel.
// D, g, u and H are a piece of another library's class (appcompat's styled attributes) merged under the same short name; they only hold data.
package B0;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

import t1.f_2;
import t1.g_2;
import t1.p_2;

public final class m_2 {
    public final f_2 messenger;
    public final String name;
    public final p_2 codec;
    /** Styled attributes piece: the TypedArray. */
    public Object g;

    /** Kind 18 (message), 20 (event) or 21 (method); what the channel does is chosen by the setter called. */
    public m_2(f_2 messenger, String name, p_2 codec, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** Event (20) or method (21) channel with the standard method codec. */
    public m_2(f_2 messenger, String name, int kind) {
        this(messenger, name, p_2.INSTANCE, kind);
    }

    /** Kind 18: the handler gets each decoded message; its reply goes back encoded with the same codec. */
    public void K(t1.b_2 handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (message, reply) -> handler.d(codec.decodeMessage(message),
                        answer -> reply.reply(codec.encodeMessage(answer))));
    }

    /** Kind 21: method calls; a handler that throws is answered with an "error" envelope. */
    public void L(t1.l_2 handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            j1.n_2 call = codec.decodeMethodCall(message);
            try {
                handler.k(call, new s1.i_2() {
                    @Override
                    public void a(String code, String errorMessage, Object details) {
                        reply.reply(codec.encodeErrorEnvelope(code, errorMessage, details));
                    }

                    @Override
                    public void b() {
                        reply.reply(null);
                    }

                    @Override
                    public void c(Object result) {
                        reply.reply(codec.encodeSuccessEnvelope(result));
                    }
                });
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "the method handler threw", e);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        });
    }

    /**
     * Kind 20: "listen" and "cancel" method calls from the Dart side. Each event given to the
     * active sink goes to the Dart side as a success envelope; a sink replaced or cancelled sends nothing.
     */
    public void M(t1.h_2 handler) {
        AtomicReference<g_2> active = new AtomicReference<>();
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            String method = codec.decodeMethodCall(message).f;
            try {
                if ("listen".equals(method)) {
                    if (active.getAndSet(null) != null) {
                        handler.m();
                    }
                    g_2 sink = new g_2() {
                        @Override
                        public void a(Object event) {
                            if (active.get() == this) {
                                messenger.send(name, codec.encodeSuccessEnvelope(event), null);
                            }
                        }
                    };
                    active.set(sink);
                    handler.e(sink);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else if ("cancel".equals(method)) {
                    if (active.getAndSet(null) == null) {
                        reply.reply(codec.encodeErrorEnvelope("error", "nothing is listening", null));
                        return;
                    }
                    handler.m();
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else {
                    reply.reply(null);
                }
            } catch (RuntimeException e) {
                active.set(null);
                Log.e("EventChannel#" + name, "Failed to " + method + " event stream", e);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        });
    }

    private m_2(TypedArray attributes) {
        this(null, null, null, 0);
        this.g = attributes;
    }

    public static m_2 D(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
        return new m_2(context.obtainStyledAttributes(set, attrs, defStyleAttr, 0));
    }

    public ColorStateList u(int index) {
        return ((TypedArray) g).getColorStateList(index);
    }

    public void H() {
        ((TypedArray) g).recycle();
    }
}
