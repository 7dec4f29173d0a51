/*
 * Tests that players follow the activity lifecycle and the window. Each test opens the 10 s WAV
 * from the local Media server through playing(), which waits until ExoPlayer really plays. The
 * tests then drive the activity controller through pause, stop, restart, resume and destroy, and
 * check the screen-on flag, saved positions, position events and released players. The shadow
 * AudioTrack below paces playback to the wall clock, so position ticks and position growth
 * measured over a second mean something.
 */
package com.fenleto.app;

import static org.junit.Assert.*;

import android.media.AudioTrack;
import app.player.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LifecycleTest.Track.class)
public class LifecycleTest {
    /** ShadowAudioTrack plays all it gets at once: this plays in real time. */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        @RealObject AudioTrack real;
        /**
         * us is the playback time counted so far in microseconds, and last is the System.nanoTime
         * of the previous update.
         */
        long us, last;

        @Implementation
        protected void play() {
            super.play();
            // Restarts the reference time, so time spent before play or while paused is not
            // counted as played.
            last = System.nanoTime();
        }

        @Implementation
        protected int getPlaybackHeadPosition() {
            long now = System.nanoTime(), rate = real.getSampleRate();
            // Time only advances while playing, so a paused track reports a frozen head position.
            if (real.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) us += (now - last) / 1000;
            last = now;
            // Caps the counted time at what the base shadow reports as already written, so the
            // head never runs past the data the player handed over.
            us = Math.min(us, super.getPlaybackHeadPosition() * 1_000_000L / rate);
            // Converts back to frames at the track's rate; for example 500,000 us at 8000 Hz gives
            // 4000 frames.
            return (int) (us * rate / 1_000_000);
        }
    }

    final Media media = new Media();
    final Dart dart = new Dart();
    long id;
    List<Map<String, Object>> events;

    public LifecycleTest() throws Exception {
        // JUnit builds a new instance per test, so every test gets its own server already holding
        // /a.wav.
        media.files.put("/a.wav", Media.wav(10_000));
    }

    @After
    public void close() {
        media.close();
    }

    ExoVideoPlayer playing(boolean live) {
        id = dart.create();
        events = dart.listen(id);
        dart.player("open", id, "url", media.url("/a.wav"), "isLive", live);
        // Reaches into the activity's registry for the ExoVideoPlayer behind the id, so tests can
        // assert on its fields.
        ExoVideoPlayer p = ((PlayerSession) dart.activity.playerRegistry.players.get(id)).player;
        assertTrue(Dart.until(() -> p.player.isPlaying(), 5_000));
        return p;
    }

    long ticks() { // position events in 1 s
        // Only events that arrive after this index are counted, so ticks from earlier in the test
        // are excluded.
        int n = events.size();
        Dart.run(1_000);
        return events.subList(n, events.size()).stream().filter(e -> e.get("event").equals("position")).count();
    }

    boolean screenOn() {
        return (dart.activity.getWindow().getAttributes().flags & 0x80) != 0; // FLAG_KEEP_SCREEN_ON
    }

    @Test
    public void screenStaysOnWhileAPlayerPlays() {
        assertFalse(screenOn());
        playing(false);
        assertTrue(Dart.until(this::screenOn, 1_000));
        dart.player("pause", id);
        assertTrue(Dart.until(() -> !screenOn(), 1_000));
    }

    @Test
    public void vodPausesAtStopAndResumesAtStartUnlessUserPaused() {
        ExoVideoPlayer p = playing(false);
        Dart.run(500);
        // Pausing before stopping mirrors the real order of events when the app goes to the
        // background.
        dart.controller.pause().stop();
        long at = p.player.getCurrentPosition();
        // Stop saves the position into startPositionMs, marks the player to resume, and clears
        // playWhenReady.
        assertTrue(at > 0 && at == p.startPositionMs && p.resumeOnStart && !p.player.getPlayWhenReady());
        assertEquals(0, ticks());
        dart.controller.restart().resume();
        assertTrue(Dart.until(() -> p.player.isPlaying(), 1_000));
        assertTrue(ticks() > 0 && p.player.getCurrentPosition() > at + 100 && !p.resumeOnStart);
        // A user pause before backgrounding must leave resumeOnStart false, so the next start does
        // not resume.
        dart.player("pause", id);
        dart.controller.pause().stop();
        dart.controller.restart().resume();
        // Position events still arrive while the player is paused, because the ticker runs as long
        // as the player exists.
        assertTrue(ticks() > 0);
        assertFalse(p.resumeOnStart || p.player.getPlayWhenReady());
        assertEquals("paused", Dart.last(events, "state").get("state"));
    }

    @Test
    public void liveIsStoppedAtStopAndPreparedAgainAtStart() {
        ExoVideoPlayer p = playing(true);
        dart.controller.pause().stop();
        // A live player is stopped rather than paused, so it comes back by being prepared again.
        assertTrue(p.resumeOnStart && p.player.getPlaybackState() == 1); // idle
        dart.controller.restart().resume();
        assertTrue(Dart.until(() -> p.player.isPlaying(), 5_000));
    }

    @Test
    public void destroyDisposesEveryPlayer() {
        ExoVideoPlayer p = playing(false);
        VideoPlayerPlugin plugin = dart.activity.playerRegistry;
        ExoVideoPlayer other = ((PlayerSession) plugin.players.get(dart.create())).player;
        dart.controller.pause().stop().destroy();
        // Destroy must release every open player, not only the one that is playing, and must also
        // empty the registry.
        assertTrue(plugin.players.isEmpty() && p.released && other.released && p.player == null);
        assertNull(dart.activity.playerRegistry);
    }
}
