// Stand-in for the Flutter engine (not the real Flutter embedding): two connected message ends, one
// for the platform and one for Dart. A message sent on one end reaches the handler that the other
// end set for that channel; with no handler the reply is null ("not implemented").
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
    private final End platform = new End();
    private final End dart = new End();

    public DartExecutor() {
        platform.peer = dart;
        dart.peer = platform;
    }

    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    /** The Dart side's end: what it sends reaches the platform's handlers, and the other way round. */
    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    private static final class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        private End peer;

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryMessageHandler handler = peer.handlers.get(channel);
            BinaryReply reply = callback != null ? callback : response -> { };
            if (handler == null) {
                reply.reply(null);
            } else {
                // The handler runs at once on the sending thread, whereas Flutter passes the
                // message through the engine and delivers the reply later.
                handler.onMessage(message, reply);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
