/*
 * Bridges Dart calls on a method channel to native video players. A create call builds a surface
 * texture, a per-player event channel whose EventSink buffers events until Dart listens, and an
 * ExoVideoPlayer, then stores them as a PlayerSession under the texture id. Every other call looks
 * up that session by playerId and acts on its player. Disposal removes and releases a player, and
 * updateWakeLock rescans all players and hands its decision to the main thread. Any exception
 * thrown while handling a call is returned to Dart as a player_error.
 */
package app.player;

import androidx.media3.exoplayer.ExoPlayer;

import app.wakelock.KeepScreenOnCallback;
import app.wakelock.WakeLockRunnable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Handles the fenleto/player method channel and owns every player, keyed by its surface texture
 * id.
 */
public final class VideoPlayerPlugin implements MethodChannel.MethodCallHandler {
    public final Context context;
    public final BinaryMessenger messenger;
    public final FlutterRenderer renderer;
    public final KeepScreenOnCallback callbacks;
    public final MethodChannel channel;
    /**
     * Maps the boxed Long texture id to its PlayerSession; lookups must use Long keys, since an
     * Integer id would not match.
     */
    public final HashMap players;
    public final Handler mainHandler;

    public VideoPlayerPlugin(Context context, BinaryMessenger messenger, FlutterRenderer renderer, KeepScreenOnCallback callbacks) {
        this.context = context;
        this.messenger = messenger;
        this.renderer = renderer;
        this.callbacks = callbacks;
        this.channel = new MethodChannel(messenger, "fenleto/player");
        this.players = new HashMap();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Registered last, once the players map and the handler that calls rely on are set.
        channel.setMethodCallHandler(this);
    }

    /**
     * The texture id is also the player id and names the per-player event channel; id 7 gives
     * fenleto/player/events/7.
     */
    public final long createPlayer(boolean lowRam) {
        TextureRegistry.SurfaceTextureEntry entry = renderer.createSurfaceTexture();
        Intrinsics.checkNotNullExpressionValue(entry, "createSurfaceTexture(...)");
        final long id = entry.id();

        // Created before the player so that events sent before Dart subscribes to the channel are
        // queued in this sink.
        final EventSink sink = new EventSink();

        String eventChannelName = "fenleto/player/events/" + id;
        BinaryMessenger eventMessenger = this.messenger;
        StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
        EventChannel eventChannel = new EventChannel(eventMessenger, eventChannelName, codec);
        eventChannel.setStreamHandler(sink);

        // A Kotlin function reference bound to the sink, through which the player reports each
        // event map.
        @SuppressWarnings("unchecked")
        EventForwarder eventForwarder = new EventForwarder(1, sink, EventSink.class, "send", "send(Ljava/util/Map;)V", 0);
        KeepScreenOnCallback callbacks = new KeepScreenOnCallback(2, this);
        ExoVideoPlayer player = new ExoVideoPlayer(context, entry, lowRam, eventForwarder, callbacks);

        players.put(Long.valueOf(id), new PlayerSession(player, eventChannel, sink));
        return id;
    }

    public final void disposePlayer(long id) {
        // Removed first, so later calls with this id get no_player; an unknown id returns without
        // any action.
        PlayerSession session = (PlayerSession) players.remove(Long.valueOf(id));
        if (session == null) {
            return;
        }
        ExoVideoPlayer player = session.player;
        // The released flag guards against releasing a player twice. Callbacks are cancelled
        // before the player, its surface and its texture entry are released, in that order.
        if (!player.released) {
            player.released = true;
            player.cancelCallbacks();
            player.release();
            player.surface.release();
            player.textureEntry.release();
        }
        // Detaching the stream handler stops the channel from delivering listen and cancel calls
        // to this player's sink.
        session.channel.setStreamHandler(null);
        // Recomputed because the removed player can no longer hold the lock.
        updateWakeLock();
    }

    /**
     * The lock is wanted if any one player is in state 3, getPlayWhenReady() is true and suppressionReason reads 0; the first
     * match ends the loop. With no players it is released.
     */
    public final void updateWakeLock() {
        boolean shouldHold = false;
        Collection values = this.players.values();
        Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");

        if (!values.isEmpty()) {
            Iterator it = values.iterator();
            while (it.hasNext()) {
                ExoPlayer exo = ((PlayerSession) it.next()).player.player;
                // 3: ready state
                if (exo != null && exo.getPlaybackState() == 3 && exo.getPlayWhenReady()) {
                    int suppressionReason = exo.getPlaybackSuppressionReason();
                    // A nonzero reason, such as a transient loss of audio focus, means playback is
                    // suppressed, so this player is skipped and the scan goes on.
                    if (suppressionReason == 0) {
                        shouldHold = true;
                        break;
                    }
                }
            }
        }

        // The decision is made on the calling thread but applied on the main thread by posting a
        // WakeLockRunnable, so each call posts once whether the result is true or false.
        mainHandler.post(new WakeLockRunnable(this, shouldHold, 1));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        Intrinsics.checkNotNullParameter(result, "result");
        try {
            // create is handled before any playerId lookup because no player exists yet; lowRam
            // defaults to false, and the reply is a map like {textureId: 7}.
            if (Intrinsics.areEqual(method, "create")) {
                boolean lowRam = false;
                Boolean lowRamArgument = (Boolean) call.argument("lowRam");
                if (lowRamArgument != null) {
                    lowRam = lowRamArgument.booleanValue();
                }
                long textureId = createPlayer(lowRam);
                result.success(MapsKt.mapOf(new Pair("textureId", Long.valueOf(textureId))));
                return;
            }

            // Dart may send the id as an Integer or a Long, and converting through longValue()
            // then boxing gives the Long key the map holds. A missing id leaves session null,
            // which is reported as Unknown playerId null.
            Number playerId = (Number) call.argument("playerId");
            Long id;
            if (playerId != null) {
                id = playerId.longValue();
            } else {
                id = null;
            }

            PlayerSession session;
            if (id != null) {
                session = (PlayerSession) players.get(id);
            } else {
                session = null;
            }

            // An unknown method sent with a missing or unknown playerId gets no_player here rather
            // than notImplemented.
            if (session == null) {
                result.error("no_player", "Unknown playerId " + id, null);
                return;
            }

            ExoVideoPlayer player = session.player;

            if (method != null) {
                switch (method) {
                    case "open":
                        String url = (String) call.argument("url");
                        // A null, empty or whitespace-only url is rejected before any player state
                        // changes.
                        if (url == null || StringsKt.isBlank(url)) {
                            result.error("bad_args", "url is required", null);
                            return;
                        }
                        Map headers = (Map) call.argument("headers");
                        Map allHeaders = headers == null ? MapsKt.emptyMap() : headers;

                        // Keep only headers whose values are strings
                        Iterable entries = allHeaders.entrySet();
                        ArrayList pairs = new ArrayList();
                        for (Object element : entries) {
                            Pair namedValue;
                            Map.Entry entry = (Map.Entry) element;
                            // Keys are cast to String, so a non-string key throws
                            // ClassCastException and is answered as player_error. For example,
                            // {X-A: "1", X-B: 2} keeps only X-A.
                            String key = (String) entry.getKey();
                            Object value = entry.getValue();
                            String stringValue = value instanceof String ? (String) value : null;
                            if (stringValue != null) {
                                namedValue = new Pair(key, stringValue);
                            } else {
                                namedValue = null;
                            }
                            if (namedValue != null) {
                                pairs.add(namedValue);
                            }
                        }
                        Map flutterHeaders = MapsKt.toMap(pairs);

                        // Defaults apply when an argument is absent: isLive true, startPositionMs
                        // 0, autoPlay true and dns "system"; userAgent and referrer may stay null.
                        Boolean isLiveArgument = (Boolean) call.argument("isLive");
                        boolean isLive = isLiveArgument != null ? isLiveArgument.booleanValue() : true;
                        String userAgent = (String) call.argument("userAgent");
                        String referrer = (String) call.argument("referrer");
                        Number startArgument = (Number) call.argument("startPositionMs");
                        long startPositionMs = startArgument != null ? startArgument.longValue() : 0L;
                        Boolean autoPlayArgument = (Boolean) call.argument("autoPlay");
                        boolean autoPlay = autoPlayArgument != null ? autoPlayArgument.booleanValue() : true;
                        String dns = (String) call.argument("dns");
                        if (dns == null) {
                            dns = "system";
                        }
                        player.load(new MediaSource(url, isLive, userAgent, referrer, flutterHeaders, startPositionMs, autoPlay, dns));
                        result.success(null);
                        return;

                    case "play":
                        ExoPlayer exo = player.player;
                        // Without an ExoPlayer the call still succeeds and does nothing.
                        if (exo == null) {
                            result.success(null);
                            return;
                        }
                        // 1: idle state
                        if (player.hasFatalError || exo.getPlaybackState() == 1) {
                            // After a fatal error or in the idle state, the error flag and retry
                            // count are reset and the source is prepared again, live sources from
                            // 0 and others from startPositionMs. Without a source, only the flags
                            // change.
                            player.hasFatalError = false;
                            player.retryAttempt = 0;
                            MediaSource src = player.source;
                            if (src != null) {
                                long pos = (!src.isLive) ? player.startPositionMs : 0L;
                                player.prepareSource(exo, src, pos);
                            }
                        }
                        // Set after any re-prepare, so the player plays once the prepared source
                        // is ready.
                        exo.setPlayWhenReady(true);
                        result.success(null);
                        return;

                    case "pause":
                        ExoPlayer exo2 = player.player;
                        if (exo2 != null) {
                            exo2.setPlayWhenReady(false);
                        }
                        result.success(null);
                        return;

                    case "stop":
                        player.cancelCallbacks();
                        // Clearing source means a later play call or a reload task (PlayerTask
                        // kind 0) finds nothing to prepare.
                        player.source = null;
                        player.reconnecting = false;
                        player.hasFatalError = false;
                        ExoPlayer exo3 = player.player;
                        if (exo3 != null) {
                            exo3.stop();
                            exo3.clearMediaItems();
                        }
                        player.sendStateEvent();
                        result.success(null);
                        return;

                    case "seekTo":
                        Number positionArgument = (Number) call.argument("positionMs");
                        long posMs = positionArgument != null ? positionArgument.longValue() : 0L;
                        ExoPlayer exo4 = player.player;
                        if (exo4 != null) {
                            // Seeks within the current media item; a missing position means 0 and
                            // a negative one is clamped, so -500 becomes 0.
                            exo4.seekTo(exo4.getCurrentMediaItemIndex(), posMs >= 0 ? posMs : 0L);
                        }
                        result.success(null);
                        return;

                    case "setSpeed":
                        Number speed = (Number) call.argument("speed");
                        // A missing speed means 1.0, and the value is passed on here without a
                        // range check.
                        player.setPlaybackSpeed(speed != null ? speed.floatValue() : 1.0f);
                        result.success(null);
                        return;

                    case "setVolume":
                        Number volumeArgument = (Number) call.argument("volume");
                        float volume = volumeArgument != null ? volumeArgument.floatValue() : 1.0f;

                        ExoPlayer exo5 = player.player;

                        if (exo5 != null) {
                            // Clamped to ExoPlayer's 0..1 volume range, so 1.5 becomes 1.0 and
                            // -0.2 becomes 0.0; a missing volume means 1.0.
                            float clampedVolume = RangesKt.coerceIn(volume, 0.0f, 1.0f);
                            exo5.setVolume(clampedVolume);
                        }
                        result.success(null);
                        return;

                    case "selectAudioTrack":
                        // A missing trackId is passed on as null.
                        String audioTrackId = (String) call.argument("trackId");
                        // 1: audio track type
                        player.selectTrack(1, audioTrackId);
                        result.success(null);
                        return;

                    case "selectSubtitleTrack":
                        String subtitleTrackId = (String) call.argument("trackId");
                        player.selectSubtitle(subtitleTrackId);
                        result.success(null);
                        return;

                    case "dispose":
                        // id cannot be null here, since a null id leaves no session and the call
                        // already returned.
                        disposePlayer(id.longValue());
                        result.success(null);
                        return;
                }
            }

            // Reached for an unrecognized or null method name.
            result.notImplemented();
        } catch (Exception e) {
            String message = e.getMessage();
            // An exception without a message is reported under its simple class name, for example
            // IllegalStateException.
            result.error("player_error", message == null ? e.getClass().getSimpleName() : message, null);
        }
    }
}
