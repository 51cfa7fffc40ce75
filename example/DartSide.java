package example;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowLooper;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * Plays the Dart side of the engine's messenger: encodes a call or message, dispatches it to the
 * app's handler, and waits for the encoded reply, idling the main looper meanwhile.
 */
public final class DartSide {
    /** A method call's outcome, decoded from the reply envelope; a null reply is notImplemented. */
    public static final class Reply {
        public boolean success;
        public boolean notImplemented;
        public Object result;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        @Override
        public String toString() {
            return notImplemented ? "not implemented" : success ? "success " + result
                    : "error " + errorCode + ": " + errorMessage + " " + errorDetails;
        }
    }

    private static final long TIMEOUT_MS = 10_000;
    private final DartMessenger messenger;
    private final StandardMessageCodec codec = StandardMessageCodec.INSTANCE;

    public DartSide(BinaryMessenger messenger) {
        this.messenger = (DartMessenger) messenger;
    }

    /** Calls a method on a method or event channel with the standard method codec. */
    public Reply invoke(String channel, String method, Object arguments) {
        return envelope(exchange(channel, codec.encodeMethodCall(new MethodCall(method, arguments))));
    }

    /** Sends a message on a message channel; Pigeon's Dart codec writes every int as 64 bits. */
    public Object send(String channel, StandardMessageCodec messageCodec, Object message) {
        return messageCodec.decodeMessage(exchange(channel, messageCodec.encodeMessage(wide(message))));
    }

    /** Like invoke, but returns at once: onReply gets the outcome when the app answers, on any thread. */
    public void invokeLater(String channel, String method, Object arguments, Consumer<Reply> onReply) {
        messenger.dispatch(channel, codec.encodeMethodCall(new MethodCall(method, arguments)),
                reply -> onReply.accept(envelope(reply)));
    }

    /** Like send, but returns at once: onReply gets the decoded reply when the app answers, on any thread. */
    public void sendLater(String channel, StandardMessageCodec messageCodec, Object message, Consumer<Object> onReply) {
        messenger.dispatch(channel, messageCodec.encodeMessage(wide(message)),
                reply -> onReply.accept(messageCodec.decodeMessage(reply)));
    }

    /** Starts listening on an event channel: each event the app sends goes to onEvent. */
    public void listen(String channel, Consumer<Object> onEvent) {
        messenger.setDartHandler(channel, (message, reply) -> {
            if (message != null) {
                Reply event = envelope(message);
                onEvent.accept(event.success ? event.result : event);
            }
            reply.reply(null);
        });
        Reply reply = invoke(channel, "listen", null);
        if (!reply.success) {
            throw new AssertionError("listen on " + channel + " failed: " + reply);
        }
    }

    public void cancel(String channel) {
        messenger.setDartHandler(channel, null);
        invoke(channel, "cancel", null);
    }

    /** Connects to a local port the app opened, as the Dart side does; reads time out after 5 s. */
    public static Socket connect(int port) throws IOException {
        Socket client = new Socket("127.0.0.1", port);
        client.setSoTimeout(5000);
        return client;
    }

    /** Sends text and reads as many bytes back. */
    public static String roundTrip(Socket client, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        client.getOutputStream().write(bytes);
        new DataInputStream(client.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Idles the main looper, sleeping briefly between rounds, until done; AssertionError on timeout. */
    public void idleUntil(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    private ByteBuffer exchange(String channel, ByteBuffer message) {
        AtomicBoolean replied = new AtomicBoolean();
        AtomicReference<ByteBuffer> answer = new AtomicReference<>();
        messenger.dispatch(channel, message, reply -> {
            answer.set(reply);
            replied.set(true);
        });
        idleUntil(replied::get, TIMEOUT_MS);
        return answer.get();
    }

    private Reply envelope(ByteBuffer buffer) {
        Reply reply = new Reply();
        if (buffer == null) {
            reply.notImplemented = true;
            return reply;
        }
        buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        if (buffer.get() == 0) {
            reply.success = true;
            reply.result = codec.readValue(buffer);
        } else {
            reply.errorCode = (String) codec.readValue(buffer);
            reply.errorMessage = (String) codec.readValue(buffer);
            reply.errorDetails = codec.readValue(buffer);
        }
        return reply;
    }

    private static Object wide(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(wide(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(wide(entry.getKey()), wide(entry.getValue()));
            }
            return map;
        }
        return value;
    }
}
