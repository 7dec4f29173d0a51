/*
 * A base for channel tests. Before each test it starts a Media server holding a 30 s /tone.wav and
 * the HLS set, creates one player through a new Dart host, and listens to its events. After each
 * test it stops the server. player() looks the id up in the registry on every call, so it returns
 * whatever player the session holds at that moment.
 */
package com.fenleto.app;

import app.player.ExoVideoPlayer;
import app.player.PlayerSession;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

/** One player made through the channel and listened to, beside the media server (a 30 s /tone.wav, HLS under /hls/). */
abstract class PlayerFixture {
    Media media;
    Dart dart;
    long id;
    List<Map<String, Object>> events;

    @Before
    public void createPlayer() throws Exception {
        media = new Media();
        media.files.put("/tone.wav", Media.wav(30_000));
        media.hls();
        dart = new Dart();
        id = dart.create();
        events = dart.listen(id);
    }

    @After
    public void closeMedia() {
        media.close();
    }

    ExoVideoPlayer player() {
        return ((PlayerSession) dart.activity.playerRegistry.players.get(id)).player;
    }
}
