/*
 * Drives the fenleto/player channel against the fixture's player and local media server. It checks
 * how open builds request headers and when it keeps or replaces the ExoPlayer, and which error
 * code each bad call gets. It also checks transport controls and their clamps, the cadence of the
 * position ticker, events queued before Dart listens, HLS tracks, cues and track selection, and
 * video size events. Events are read from the list returned by listen. Waits use Dart.until or
 * Dart.run, so most checks come after the player has reacted.
 */
package com.fenleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import app.player.ExoVideoPlayer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerChannelTest extends PlayerFixture {
    @Test
    public void openSendsHeadersAndDefaultsAndRejectsBadCalls() {
        // Logs these four headers, so the first request line shows exactly what the player sent.
        media.logHeader = "User-Agent,Referer,X-A,X-B";
        // The expected log shows that the referrer argument beats a Referer header, a non-string
        // value such as X-B=2 is dropped, and the default User-Agent is MediaBox/1.0 (Android).
        dart.player("open", id, "url", media.url("/tone.wav"), "isLive", false, "referrer", "https://ref.example/",
                "headers", Dart.args("X-A", "1", "X-B", 2, "Referer", "https://old.example/"));
        assertTrue(Dart.until(() -> Dart.hasState(events, "playing"), 10_000));
        assertEquals("/tone.wav User-Agent=MediaBox/1.0 (Android) Referer=https://ref.example/ X-A=1 X-B=null",
                media.requests.get(0));
        // A WAV is decoded to PCM, so its only audio track is reported as audio/raw and selected.
        Map<?, ?> audio = (Map<?, ?>) ((List<?>) Dart.last(events, "tracks").get("audio")).get(0);
        assertEquals("audio/raw", audio.get("mimeType"));
        assertEquals(true, audio.get("selected"));

        ExoPlayer first = player().player;
        media.requests.clear();
        // A blank referrer is ignored, so the Referer header now goes through. The userAgent
        // argument replaces the default, and the X-A header from the earlier open is not carried
        // over.
        dart.player("open", id, "url", media.url("/tone.wav"), "isLive", false, "referrer", " ", "userAgent", "Dart/3",
                "headers", Dart.args("Referer", "https://old.example/"));
        assertTrue(Dart.until(() -> !media.requests.isEmpty(), 5_000));
        assertEquals("/tone.wav User-Agent=Dart/3 Referer=https://old.example/ X-A=null X-B=null", media.requests.get(0));
        assertTrue("same isLive and dns: the player is kept", first == player().player);
        dart.player("open", id, "url", media.url("/tone.wav"));
        assertTrue("an omitted isLive counts as live", player().source.isLive);
        assertTrue("isLive changed: a new player", first != player().player);

        // A blank url is rejected as bad_args.
        assertEquals("bad_args", dart.call("fenleto/player", "open", Dart.args("playerId", id, "url", " ")).error);
        // An unknown id and a call with null arguments both answer no_player.
        assertEquals("no_player", dart.call("fenleto/player", "pause", Dart.args("playerId", id + 99)).error);
        assertEquals("no_player", dart.call("fenleto/player", "pause", null).error);
        // An unknown method answers not-implemented rather than an error.
        assertTrue(dart.call("fenleto/player", "fly", Dart.args("playerId", id)).notImplemented);
        // A positionMs that is not a number reaches the player and fails there as player_error.
        assertEquals("player_error", dart.call("fenleto/player", "seekTo", Dart.args("playerId", id, "positionMs", "x")).error);
    }

    @Test
    public void transportControls() {
        dart.player("open", id, "url", media.url("/tone.wav"), "isLive", false, "autoPlay", false);
        assertTrue(Dart.until(() -> Dart.hasState(events, "paused"), 10_000));
        ExoPlayer exo = player().player;
        // Seeking while paused means the next position event reports exactly 12,000 ms, against
        // the 30 s duration of the tone.
        dart.player("seekTo", id, "positionMs", 12_000);
        Dart.run(600);
        assertEquals(12_000L, ((Number) Dart.last(events, "position").get("positionMs")).longValue());
        assertEquals(30_000L, ((Number) Dart.last(events, "position").get("durationMs")).longValue());
        // A negative seek is clamped to 0.
        dart.player("seekTo", id, "positionMs", -500);
        Dart.run(100);
        assertEquals(0, exo.getCurrentPosition());
        dart.player("setSpeed", id, "speed", 8.0);
        // Speed is capped at 4.0, and leaving it out resets it to 1.0.
        assertEquals(4.0f, exo.getPlaybackParameters().speed, 0f);
        dart.player("setSpeed", id);
        assertEquals(1.0f, exo.getPlaybackParameters().speed, 0f);
        dart.player("setVolume", id, "volume", 2.0);
        // Volume is capped at 1.0.
        assertEquals(1.0f, exo.getVolume(), 0f);
        dart.player("play", id);
        assertTrue(Dart.until(() -> Dart.hasState(events, "playing"), 2_000));
        dart.player("pause", id);
        // Pause emits its state event at once, with no wait needed.
        assertEquals(false, Dart.last(events, "state").get("playWhenReady"));

        dart.player("stop", id);
        assertEquals("idle", Dart.last(events, "state").get("state"));
        // Stop clears the source and reports idle.
        assertNull(player().source);
        dart.player("play", id);
        Dart.run(500);
        // Play after stop does not prepare again, so the player stays in state 1 (idle).
        assertEquals(1, exo.getPlaybackState());
        ExoVideoPlayer disposed = player();
        dart.player("dispose", id);
        assertTrue(disposed.released);
        assertNull(disposed.player);
        // Dispose removes the player, so a second dispose finds no player.
        assertEquals("no_player", dart.call("fenleto/player", "dispose", Dart.args("playerId", id)).error);
    }

    @Test
    public void positionTickerRunsWhileThePlayerExists() {
        dart.player("open", id, "url", media.url("/tone.wav"), "autoPlay", false);
        Dart.run(1_000);
        events.clear();
        Dart.run(2_000);
        // Four events in 2 s is one position event every 500 ms, even while paused.
        assertEquals(4, events.stream().filter(e -> "position".equals(e.get("event"))).count());
        dart.player("dispose", id);
        events.clear();
        Dart.run(2_000);
        // After dispose the ticker stops, and no event arrives.
        assertTrue(events.isEmpty());
    }

    @Test
    public void eventsWaitUntilDartListensAndTheOldestAreDropped() {
        // With no listener, state events are kept in a queue.
        dart.cancel(id);
        for (int i = 0; i < 40; i++) {
            player().retryAttempt = i;
            player().sendStateEvent();
        }
        assertTrue(events.isEmpty());
        List<Map<String, Object>> again = dart.listen(id);
        // The queue holds the newest 32 of the 40 events, so attempts 8 to 39 survive and 0 to 7
        // were dropped.
        assertEquals(32, again.size());
        assertEquals(8, again.get(0).get("attempt"));
        assertEquals(39, again.get(31).get("attempt"));
        // Once listening, each new event goes straight through.
        player().sendStateEvent();
        assertEquals(33, again.size());
    }

    @Test
    public void tracksCuesAndTrackSelectionOverHls() {
        dart.player("open", id, "url", media.url("/hls/master.m3u8"), "isLive", false);
        assertTrue(Dart.until(() -> lines().contains("hello subtitle"), 10_000));
        Map<String, Object> tracks = Dart.last(events, "tracks");
        List<?> audio = (List<?>) tracks.get("audio");
        // The entries after the first are the two renditions in playlist order.
        assertEquals(List.of("en", "fr"), audio.stream().skip(1).map(t -> ((Map<?, ?>) t).get("language")).collect(Collectors.toList()));
        Object french = ((Map<?, ?>) audio.get(2)).get("id");
        Map<?, ?> subtitle = (Map<?, ?>) ((List<?>) tracks.get("subtitles")).get(0);
        assertEquals("en", subtitle.get("language"));
        assertEquals(true, subtitle.get("selected"));

        dart.player("selectAudioTrack", id, "trackId", french);
        // Choosing French makes the player fetch the French rendition playlist.
        assertTrue(Dart.until(() -> media.requests.stream().anyMatch(r -> r.startsWith("/hls/fr.m3u8")), 5_000));

        dart.player("selectSubtitleTrack", id, "trackId", null);
        // Turning subtitles off clears the shown lines at once, before any tracks event.
        assertTrue(lines().isEmpty());
        assertTrue(Dart.until(() -> !isSelected(Dart.last(events, "tracks"), "subtitles"), 3_000));
        dart.player("selectSubtitleTrack", id, "trackId", subtitle.get("id"));
        assertTrue(Dart.until(() -> isSelected(Dart.last(events, "tracks"), "subtitles"), 3_000));
    }

    private List<?> lines() {
        Map<String, Object> cues = Dart.last(events, "cues");
        // Null until the first cues event, which reads here as no lines.
        return cues == null ? List.of() : (List<?>) cues.get("lines");
    }

    private static boolean isSelected(Map<String, Object> tracks, String kind) {
        return ((List<?>) tracks.get(kind)).stream().anyMatch(t -> Boolean.TRUE.equals(((Map<?, ?>) t).get("selected")));
    }

    @Test
    public void videoSizeAndFirstFrame() {
        // A size with zero width sends no event.
        player().onVideoSizeChanged(new VideoSize(0, 360));
        assertTrue(events.isEmpty());
        player().onVideoSizeChanged(new VideoSize(640, 360, 1.5f));
        // The float pixel ratio reaches Dart as the double 1.5.
        assertEquals(Map.of("event", "videoSize", "width", 640, "height", 360, "pixelRatio", 1.5), events.get(0));
        player().onRenderedFirstFrame();
        assertEquals(Map.of("event", "firstFrame"), events.get(events.size() - 1));
    }
}
