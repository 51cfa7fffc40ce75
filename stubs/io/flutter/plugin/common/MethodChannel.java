// Stand-in for the Flutter engine's MethodChannel: method calls from the Dart side, answered with the standard method codec.
package io.flutter.plugin.common;

import android.util.Log;

/**
 * Only Dart-to-app calls are handled here; Flutter's MethodChannel also has invokeMethod for calls
 * from the app to the Dart side.
 */
public final class MethodChannel {
    public interface Result {
        void error(String code, String message, Object details);

        void notImplemented();

        void success(Object result);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMessageCodec codec = StandardMessageCodec.INSTANCE;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A handler that throws is answered with an "error" envelope; null unregisters. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void error(String code, String errorMessage, Object details) {
                        reply.reply(codec.encodeErrorEnvelope(code, errorMessage, details));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }

                    @Override
                    public void success(Object result) {
                        reply.reply(codec.encodeSuccessEnvelope(result));
                    }
                });
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "the method handler threw", e);
                // Flutter's channel also sends the stack trace with this error; this stub sends
                // none.
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        });
    }
}
