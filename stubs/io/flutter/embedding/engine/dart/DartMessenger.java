// Stand-in for the Flutter engine's DartMessenger: carries encoded messages between the app's and the Dart side's handlers in this process.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> appHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        put(appHandlers, channel, handler);
    }

    /** App to Dart, from any thread: delivered on the main looper in the order sent. */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        mainHandler.post(() -> {
            BinaryMessageHandler handler = dartHandlers.get(channel);
            BinaryReply reply = callback != null ? callback : ignored -> { };
            if (handler == null) {
                reply.reply(null);
            } else {
                handler.onMessage(message, reply);
            }
        });
    }

    /** The Dart side's handler for what the app sends on a channel; null unregisters. */
    public void setDartHandler(String channel, BinaryMessageHandler handler) {
        put(dartHandlers, channel, handler);
    }

    /**
     * Dart to app: runs the app's handler on the calling thread. Its reply may come from any
     * thread, once; no handler, or one that throws, gives a null reply.
     */
    public void dispatch(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler = appHandlers.get(channel);
        if (handler == null) {
            callback.reply(null);
            return;
        }
        AtomicBoolean replied = new AtomicBoolean();
        BinaryReply once = reply -> {
            if (replied.getAndSet(true)) {
                throw new IllegalStateException("this message was answered already");
            }
            callback.reply(reply);
        };
        try {
            handler.onMessage(message, once);
        } catch (RuntimeException e) {
            Log.e("DartMessenger", "a channel handler threw", e);
            if (!replied.get()) {
                once.reply(null);
            }
        }
    }

    private static void put(Map<String, BinaryMessageHandler> map, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            map.remove(channel);
        } else {
            map.put(channel, handler);
        }
    }
}
