/*
 * Builds MainActivity under Robolectric and talks to its channels through the engine's Dart
 * messenger. call and its wrappers ok, player and create send method calls and return a Reply or
 * its value. listen subscribes to a player's event channel and collects decoded events in a list.
 * until and run advance the main looper's clock in 10 ms steps so that asynchronous replies and
 * events get delivered.
 */
package com.fenleto.app;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side in tests: MainActivity under Robolectric, called through the engine's Dart end. */
final class Dart {
    static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;
    /**
     * Fields initialise in order: the activity is set up first, and the activity and messenger
     * fields depend on it. Every Dart instance has its own activity and engine.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
    /** Calls the activity made to Dart on fenleto/pip, as "channel method arguments". */
    final List<String> calls = new ArrayList<>();

    Dart() {
        messenger.setMessageHandler("fenleto/pip", (message, reply) -> {
            MethodCall call = CODEC.decodeMethodCall(message);
            calls.add("fenleto/pip " + call.method + " " + call.arguments);
            reply.reply(CODEC.encodeSuccessEnvelope(null));
        });
    }

    /** One reply: the value, or an error code and message, or notImplemented. */
    static final class Reply implements MethodChannel.Result {
        Object value;
        String error;
        String message;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String code, String errorMessage, Object details) {
            error = code;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }

    /**
     * A repeated key keeps its last value, and an odd number of items throws
     * ArrayIndexOutOfBoundsException at i + 1.
     */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        new MethodChannel(messenger, channel).invokeMethod(method, arguments, reply);
        return reply;
    }

    /** The success value of a call; fails on an error reply. */
    Object ok(String channel, String method, Object... keysAndValues) {
        Reply reply = call(channel, method, args(keysAndValues));
        // The reply's error message is the assertion message, so a failure shows the activity's
        // message while checking that the error code is null.
        assertNull(reply.message, reply.error);
        return reply.value;
    }

    Object player(String method, long id, Object... keysAndValues) {
        Map<String, Object> arguments = args(keysAndValues);
        // playerId is put last, so it overrides any playerId passed in keysAndValues.
        arguments.put("playerId", id);
        Reply reply = call("fenleto/player", method, arguments);
        assertNull(reply.message, reply.error);
        return reply.value;
    }

    long create() {
        // The reply must be a map holding a numeric textureId; longValue accepts whichever Integer
        // or Long the codec produced.
        return ((Number) ((Map<?, ?>) ok("fenleto/player", "create")).get("textureId")).longValue();
    }

    /** Listens to a player's event channel; its events arrive in the returned list, in order. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> listen(long id) {
        List<Map<String, Object>> events = new ArrayList<>();
        // The handler is registered before listen is sent, so the first events are not missed;
        // each envelope is decoded to a map and appended.
        messenger.setMessageHandler("fenleto/player/events/" + id,
                (message, reply) -> events.add((Map<String, Object>) CODEC.decodeEnvelope(message)));
        call("fenleto/player/events/" + id, "listen", null);
        return events;
    }

    void cancel(long id) {
        // The event handler stays registered, so anything that arrives after the cancel still
        // lands in the list.
        call("fenleto/player/events/" + id, "cancel", null);
    }

    /** Lets the main looper run until the condition holds, for at most timeoutMs of its clock. */
    static boolean until(BooleanSupplier condition, long timeoutMs) {
        // The 60 s real-time cap ends the loop even before looper time reaches timeoutMs, since
        // each step also sleeps in real time.
        long realDeadline = System.currentTimeMillis() + 60_000;
        // With timeoutMs 10000, the condition is checked at t = 0, 10, ..., 10000: up to 1001
        // checks and 1000 looper steps, with at least 2 s of real sleep in all.
        for (long t = 0; t <= timeoutMs && System.currentTimeMillis() < realDeadline; t += 10) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The short real sleep gives the player's own threads, which do not run on the
                // looper, time to run between steps.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check after the loop, so a condition that became true in the final step still
        // returns true.
        return condition.getAsBoolean();
    }

    static void run(long ms) {
        // The condition never holds, so the looper advances in 10 ms steps. run(25) idles at t =
        // 0, 10 and 20, which is 30 ms of looper time.
        until(() -> false, ms);
    }

    /** The last event of a kind, or null. */
    static Map<String, Object> last(List<Map<String, Object>> events, String kind) {
        // Scans backwards so the newest matching event wins.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (kind.equals(events.get(i).get("event"))) {
                return events.get(i);
            }
        }
        return null;
    }

    static boolean hasState(List<Map<String, Object>> events, String state) {
        // True if any state event ever carried that state, even if a later one replaced it.
        return events.stream().anyMatch(e -> "state".equals(e.get("event")) && state.equals(e.get("state")));
    }
}
