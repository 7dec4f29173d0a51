/*
 * Tests the player's retry and recovery rules. Failing VOD loads are retried three times and then
 * reported. Live sources allow more attempts and also retry when playback ends or stalls. Falling
 * behind the live window jumps back without a retry. An extensionless source of unknown type gets
 * one retry as HLS. The retry count is reset after 15 s of unbroken play. Most tests read the
 * reconnecting state events and the error event sent to Dart, and some call the player's listener
 * methods directly with preset counters.
 */
package com.fenleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.common.PlaybackException;

import app.player.ExoVideoPlayer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest extends PlayerFixture {
    private List<Object> reconnectAttempts() {
        // distinct() makes several reconnecting events for one attempt count once.
        return events.stream().filter(e -> "reconnecting".equals(e.get("state")))
                .map(e -> e.get("attempt")).distinct().collect(Collectors.toList());
    }

    private void open(String path, boolean live) {
        dart.player("open", id, "url", media.url(path), "isLive", live);
    }

    private void openPaused(boolean live) {
        dart.player("open", id, "url", media.url("/tone.wav"), "isLive", live, "autoPlay", false);
        // Ready now, not only once: a player that fell back to buffering would not report a seek.
        assertTrue(Dart.until(() -> Dart.hasState(events, "paused") && player().player.getPlaybackState() == 3, 10_000));
    }

    @Test
    public void vodIoErrorsAreRetriedThreeTimesThenReportedAndPlayPreparesAgain() {
        open("/missing.wav", false);
        // The long wait allows all three retries to run before the error arrives.
        assertTrue(Dart.until(() -> Dart.last(events, "error") != null, 120_000));
        assertEquals(List.of(1, 2, 3), reconnectAttempts());
        // The error carries the ExoPlayer code and name, the HTTP status, and the attempts used.
        assertEquals(Map.of("event", "error", "code", 2004, "codeName", "ERROR_CODE_IO_BAD_HTTP_STATUS",
                "message", "Response code: 404", "httpStatus", 404, "attempts", 3), Dart.last(events, "error"));
        assertEquals("error", Dart.last(events, "state").get("state"));

        // Once the file exists, play prepares the source again and clears the fatal error.
        media.files.put("/missing.wav", Media.wav(5_000));
        dart.player("play", id);
        assertTrue(Dart.until(() -> Dart.hasState(events, "playing"), 10_000));
        assertFalse(player().hasFatalError);
    }

    @Test
    public void retryLimitsFollowTheKindOfSource() {
        openPaused(true);
        ExoVideoPlayer player = player();
        // At attempt 7, a live decoder error still retries as attempt 8.
        player.retryAttempt = 7;
        player.onPlayerError(new PlaybackException("decoder", null, 4001));
        assertEquals(List.of(8), reconnectAttempts());
        // The next error at attempt 8 is reported instead of retried, and no retry stays queued.
        player.onPlayerError(new PlaybackException("network", null, 2001));
        Map<String, Object> error = Dart.last(events, "error");
        assertEquals(List.of(2001, "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", 8),
                List.of(error.get("code"), error.get("codeName"), error.get("attempts")));
        assertFalse(player.handler.hasCallbacks(player.retryRunnable));

        events.clear();
        openPaused(false);
        // A VOD decoder error is reported at once with 0 attempts.
        player().onPlayerError(new PlaybackException("decoder", null, 4001));
        assertTrue(reconnectAttempts().isEmpty());
        assertEquals(0, Dart.last(events, "error").get("attempts"));
    }

    @Test
    public void behindTheLiveWindowGoesToTheDefaultPositionWithoutARetry() {
        openPaused(true);
        events.clear();
        // 1002 is the behind-live-window code. The player moves to the default position and
        // buffers without counting an attempt or reporting an error.
        player().onPlayerError(new PlaybackException("behind", null, 1002));
        assertEquals(0, player().retryAttempt);
        assertNull(Dart.last(events, "error"));
        assertTrue(Dart.hasState(events, "buffering"));
    }

    @Test
    public void unknownContainerWithoutExtensionIsRetriedOnceAsHls() {
        // The master playlist is served under a path with no extension, so the player can only
        // play it by retrying with the HLS MIME type.
        media.files.put("/hls/show", media.files.get("/hls/master.m3u8"));
        open("/hls/show", false);
        assertTrue(Dart.until(() -> Dart.hasState(events, "playing"), 10_000));
        assertEquals("application/x-mpegURL", player().forcedMimeType);

        events.clear();
        media.requests.clear();
        media.files.put("/junk", Media.ascii("neither media nor a playlist"));
        open("/junk", false);
        assertTrue(Dart.until(() -> Dart.last(events, "error") != null, 10_000));
        // Exactly two requests, the first try and one HLS retry, then an error with no reconnect
        // attempts.
        assertEquals(2, media.requests.stream().filter(r -> r.startsWith("/junk ")).count());
        assertTrue(reconnectAttempts().isEmpty());
    }

    @Test
    public void liveEndAndLiveStallAreRetried() throws Exception {
        // A live source that ends after 300 ms counts as a failure and gets attempt 1.
        media.files.put("/short.wav", Media.wav(300));
        open("/short.wav", true);
        assertTrue(Dart.until(() -> !reconnectAttempts().isEmpty(), 10_000));
        assertEquals(1, reconnectAttempts().get(0));

        // The socket accepts connections into its backlog but never answers, so the load stalls
        // with no error.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            events.clear();
            dart.player("open", id, "url", "http://127.0.0.1:" + silent.getLocalPort() + "/live.wav", "isLive", true);
            long start = System.currentTimeMillis();
            // Advances the main looper 11.9 s in 100 ms steps with no retry yet, so the stall
            // timer is about 12 s of looper time.
            for (int ms = 0; ms < 11_900; ms += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertTrue(reconnectAttempts().isEmpty());
            assertTrue(Dart.until(() -> !reconnectAttempts().isEmpty(), 500));
            // Little wall-clock time passes, so the retry comes from the stall timer and not from
            // a network read timeout.
            assertTrue("before any read timeout", System.currentTimeMillis() - start < 8_000);
        }
    }

    @Test
    public void fifteenSecondsOfSteadyPlayResetTheRetryCount() {
        openPaused(false);
        ExoVideoPlayer player = player();
        player.retryAttempt = 2;
        player.onIsPlayingChanged(true);
        // 10 s of play followed by a pause does not reset the count: the 15 s must be unbroken.
        Dart.run(10_000);
        player.onIsPlayingChanged(false);
        Dart.run(10_000);
        assertEquals(2, player.retryAttempt);
        player.onIsPlayingChanged(true);
        // 14.9 s after playing resumes is still short; 0.2 s more crosses 15 s and resets the
        // count to 0.
        Dart.run(14_900);
        assertEquals(2, player.retryAttempt);
        Dart.run(200);
        assertEquals(0, player.retryAttempt);
    }
}
