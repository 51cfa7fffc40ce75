// Stand-in for the Flutter engine's binary messenger (BinaryMessenger): the app side's view of it.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    interface BinaryReply {
        /** A null reply means "no handler" or "not implemented". */
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    /** Sends a message from the app to the Dart side's handler for the channel. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Registers the app's handler for messages from the Dart side; null unregisters. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
