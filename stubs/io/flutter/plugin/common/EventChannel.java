// Stand-in for the Flutter engine's EventChannel: "listen" and "cancel" calls from the Dart side, events sent back.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    /** Callable from any thread. */
    public interface EventSink {
        /**
         * This stub's sink has only success; Flutter's also has error and endOfStream.
         */
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;
    /**
     * The codec is fixed here; Flutter's EventChannel can also take a codec in its constructor.
     */
    private final StandardMessageCodec codec = StandardMessageCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Each event given to the active sink goes to the Dart side as a success envelope; a sink
     * replaced or cancelled sends nothing. Null unregisters.
     */
    public void setStreamHandler(StreamHandler handler) {
        AtomicReference<EventSink> active = new AtomicReference<>();
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            try {
                if ("listen".equals(call.method)) {
                    if (active.getAndSet(null) != null) {
                        handler.onCancel(null);
                    }
                    EventSink sink = new EventSink() {
                        @Override
                        public void success(Object event) {
                            if (active.get() == this) {
                                messenger.send(name, codec.encodeSuccessEnvelope(event), null);
                            }
                        }
                    };
                    active.set(sink);
                    handler.onListen(call.arguments, sink);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else if ("cancel".equals(call.method)) {
                    if (active.getAndSet(null) == null) {
                        reply.reply(codec.encodeErrorEnvelope("error", "nothing is listening", null));
                        return;
                    }
                    handler.onCancel(call.arguments);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else {
                    reply.reply(null);
                }
            } catch (RuntimeException e) {
                active.set(null);
                Log.e("EventChannel#" + name, "Failed to " + call.method + " event stream", e);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        });
    }
}
