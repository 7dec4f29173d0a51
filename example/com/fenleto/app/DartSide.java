/*
 * Drives MainActivity under Robolectric as the Dart side of its Flutter engine would. main stores
 * the input path in a system property, sends System.out to stderr and runs play as a JUnit test,
 * since the sandbox exists only inside the runner. play builds the activity and answers its own
 * calls on fenleto/pip. It then passes each JSON line to step, which sends a method call, swaps an
 * event handler, advances time, or drives a lifecycle event through host. Every outcome goes
 * through print, which keeps each stdout line a single JSON object.
 */
package com.fenleto.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Dart side of MainActivity (an example, not a test): reads JSON lines from the file named
 * by the first argument (or standard input, with no argument or "-"), sends them as Dart and the
 * Android host would, and prints every reply, event and call to Dart as one JSON line on standard
 * output. The README's "Example: playing the Dart side" gives the command and the vocabulary.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    /**
     * The path travels through a system property because JUnit constructs DartSide itself and
     * gives play no arguments.
     */
    private static final String INPUT = "fenleto.example.input";
    /**
     * One codec decodes the calls and events the activity sends and encodes the replies to them;
     * MethodChannel's default codec is also StandardMethodCodec, so both ends agree.
     */
    private static final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    /** Standard output itself: System.out is sent to stderr, so only the JSON lines land here. */
    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
    /**
     * Set once in play; host later moves the activity through its lifecycle with it.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The engine's Dart-side messenger: handlers set here receive what the activity sends to Dart,
     * and MethodChannels built on it reach the activity's own handlers.
     */
    private BinaryMessenger messenger;
    /**
     * True after a stop event and false after a start event, so destroy runs pause and stop only
     * when the activity is still running.
     */
    private boolean stopped;

    /**
     * Exits with 0 only when play ended without a failure; failure traces go to stderr, leaving
     * stdout to the JSON lines.
     */
    public static void main(String[] args) {
        // With no argument "-" is stored, which play reads as standard input.
        System.setProperty(INPUT, args.length > 0 ? args[0] : "-");
        // Anything the app or its libraries print through System.out would otherwise mix into the
        // JSON lines.
        System.setOut(System.err);
        // JUnit starts Robolectric's sandbox (SDK and manifest as in src/test/resources) around play().
        Result result = JUnitCore.runClasses(DartSide.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // setup() takes the activity through its start-up lifecycle, so the engine and its channel
        // handlers exist before the messenger is fetched.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getDartMessenger();
        // Every call the activity makes to Dart on fenleto/pip is printed and then answered with a
        // null success, so each such call gets a reply.
        messenger.setMessageHandler("fenleto/pip", (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            print("channel", "fenleto/pip", "call", call.method, "args", call.arguments);
            reply.reply(codec.encodeSuccessEnvelope(null));
        });
        String input = System.getProperty(INPUT);
        try (BufferedReader in = "-".equals(input) ? new BufferedReader(new InputStreamReader(System.in, UTF_8))
                : Files.newBufferedReader(Path.of(input), UTF_8)) {
            // number counts every physical line, blank and comment lines included, so an error
            // names the line as it stands in the input file.
            int number = 0;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                number++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    step(new JSONObject(line));
                } catch (JSONException | RuntimeException e) {
                    System.err.println(input + ":" + number + ": " + e);
                }
            }
        }
    }

    /**
     * The first key present, checked in the order channel, listen, cancel, wait, host, picks the
     * action; other keys are ignored. For {"channel":"fenleto/player","method":"create"}, opt
     * returns null, fromJson keeps it null, and the call goes out with no arguments.
     */
    private void step(JSONObject line) throws JSONException, InterruptedException {
        if (line.has("channel")) {
            call(line.getString("channel"), line.getString("method"), fromJson(line.opt("args")));
        } else if (line.has("listen")) {
            String channel = line.getString("listen");
            // The handler is set before listen is sent, so events the activity emits in answer to
            // listen are already caught; each event prints with its decoded envelope.
            messenger.setMessageHandler(channel, (message, reply) -> print("channel", channel, "event", codec.decodeEnvelope(message)));
            call(channel, "listen", null);
        } else if (line.has("cancel")) {
            String channel = line.getString("cancel");
            // cancel is sent while the handler is still in place, so events up to the cancel still
            // print.
            call(channel, "cancel", null);
            messenger.setMessageHandler(channel, null);
        } else if (line.has("wait")) {
            // The main looper's clock moves 10 ms a step, never ahead of real time, so that ExoPlayer's
            // own threads (loading, playback) get the time the wait names; plain idle() can hang.
            long start = System.nanoTime();
            // For a wait of 35, the loop runs at t = 10, 20 and 30: three 10 ms looper steps, or
            // 30 ms of looper time. A wait under 10 does nothing. After the step for t, the sleep
            // lasts until t ms of real time have passed since start, and never less than 2 ms; if
            // the first step took 4 ms, the sleep is 6 ms.
            for (long t = 10; t <= line.getLong("wait"); t += 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(Math.max(2, t - (System.nanoTime() - start) / 1_000_000));
            }
        } else if (line.has("host")) {
            host(line.getString("host"));
        } else {
            throw new IllegalArgumentException("no channel, listen, cancel, wait or host in " + line);
        }
    }

    /**
     * Maps the five host event names onto ActivityController lifecycle steps and keeps stopped in
     * line with them; any other name throws, and step's caller reports it for that line.
     */
    private void host(String event) {
        switch (event) {
            case "stop":
                controller.pause().stop();
                stopped = true;
                break;
            case "start":
                controller.restart().resume();
                stopped = false;
                break;
            case "userLeaving":
                controller.userLeaving();
                break;
            case "pipOn":
            case "pipOff":
                // Both names call the same method with an empty Configuration; only the boolean
                // differs.
                controller.get().onPictureInPictureModeChanged("pipOn".equals(event), new Configuration());
                break;
            case "destroy":
                // A running activity is paused and stopped first, so destroy always follows a
                // stop; after a stop event those steps are skipped.
                if (!stopped) {
                    controller.pause().stop();
                }
                controller.destroy();
                break;
            default:
                throw new IllegalArgumentException("unknown host event " + event);
        }
    }

    /**
     * Sends one method call to the activity's handler on the channel and prints the single
     * outcome: a reply, an error (code and message only, details dropped) or notImplemented. Each
     * outcome is tagged with channel and method so it can be matched to its request.
     */
    private void call(String channel, String method, Object arguments) {
        new MethodChannel(messenger, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                print("channel", channel, "method", method, "reply", result);
            }

            @Override
            public void error(String code, String message, Object details) {
                print("channel", channel, "method", method, "error", code, "message", message);
            }

            @Override
            public void notImplemented() {
                print("channel", channel, "method", method, "notImplemented", true);
            }
        });
    }

    /** One JSON line of the keys and values given, in that order. */
    private synchronized void print(Object... keysAndValues) {
        // Keys and values alternate, so the array must hold an even number of items. The method is
        // synchronized so that lines printed from different threads never interleave.
        JSONObject line = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                line.put((String) keysAndValues[i], toJson(keysAndValues[i + 1]));
            }
        } catch (JSONException e) {
            // The unchecked wrapper lets print run inside handlers and Result callbacks, which
            // cannot throw JSONException; in step it is reported as that line's error.
            throw new IllegalStateException(e);
        }
        // Android's JSONStringer writes "/" as "\/"; every "/" it writes has that backslash, so the
        // plain slash reads the same.
        out.println(line.toString().replace("\\/", "/"));
    }

    /** Maps with their keys sorted, lists, null, and numbers JSON can hold; other doubles as strings. */
    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            // A TreeMap sorts the keys as strings, so the output does not depend on the map's own
            // order; {2: a, 10: b} prints "10" before "2". Keys with the same String.valueOf
            // collapse into one, and the last one iterated wins.
            Map<String, Object> sorted = new TreeMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> sorted.put(String.valueOf(k), v));
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                object.put(entry.getKey(), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // JSON has no NaN or infinity, so these print as their strings "NaN", "Infinity" and
        // "-Infinity".
        if (value instanceof Double && !Double.isFinite((Double) value)) {
            return value.toString();
        }
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Objects as maps, arrays as lists, null as null. Android's JSONTokener already reads integral
     * numbers as Integer when they fit 32 bits, else Long, and others as Double, as Flutter's codec does.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // A HashMap does not keep the key order of the JSON line.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null so the codec sends a real null; strings, booleans and
        // numbers pass on as the tokener read them.
        return value == JSONObject.NULL ? null : value;
    }
}
