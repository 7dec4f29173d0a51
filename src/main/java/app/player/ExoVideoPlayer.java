/*
 * Wraps one ExoPlayer that renders into a Flutter texture surface and reports to the app through
 * eventSink as maps keyed by "event": state, position, tracks, cues, videoSize, firstFrame and
 * error. load() takes a MediaSource. It reuses the player when the live flag and DNS mode are
 * unchanged, otherwise rebuilds it through createPlayer(), and then prepares the item via
 * prepareSource(). As the registered Player.Listener, this object drives recovery: onPlayerError()
 * and onPlaybackStateChanged() call retryPlayback(), which posts retryRunnable with a backoff
 * delay until the attempt limit, after which sendErrorEvent() marks the session fatal. The four
 * runnables share the main-thread handler, and cancelCallbacks() removes them on each load and on
 * a fatal error.
 */
package app.player;

import app.tls.CertHostnameVerifier;
import app.wakelock.KeepScreenOnCallback;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

public final class ExoVideoPlayer implements Player.Listener {
    public final Context context;
    public final TextureRegistry.SurfaceTextureEntry textureEntry;
    /**
     * Picks the smaller buffer presets in createPlayer(). It is fixed for the life of this object.
     */
    public final boolean lowRam;
    public final EventForwarder eventSink;
    public final KeepScreenOnCallback playbackCallback;
    /**
     * Bound to the main looper, so all four runnables run on the main thread whichever thread
     * posts them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created once from the texture and handed to each player that createPlayer() builds, so a
     * rebuilt player draws into the same texture.
     */
    public final Surface surface;
    /**
     * Upstream HTTP source when the DNS mode is "system". load() rewrites its user agent and
     * headers on every call, so it carries the settings of the latest source.
     */
    public final DefaultHttpDataSource.Factory httpDataSourceFactory;
    /**
     * Posted by retryPlayback() after the backoff delay.
     */
    public final PlayerTask retryRunnable;
    /**
     * Armed for 12 s when a live stream enters buffering. It is cancelled when the stream reaches
     * the ready state or enters buffering again.
     */
    public final PlayerTask stallRunnable;
    public final PlayerTask watchdogRunnable;
    /**
     * Posted without delay at the end of each load() and removed by cancelCallbacks().
     */
    public final PositionTicker startRunnable;

    public ExoPlayer player;
    public MediaSource source;
    /**
     * Together with player, lastIsLive and dnsProvider record the live flag and DNS mode the
     * current player was built for. load() rebuilds the player when either differs.
     */
    public boolean lastIsLive;
    public String dnsProvider;
    /**
     * Null in system DNS mode. Otherwise it is an OkHttp factory over the cached client for
     * dnsProvider, and createPlayer() prefers it over httpDataSourceFactory.
     */
    public OkHttpDataSource.Factory dataSourceFactory;
    /**
     * Set only by the HLS fallback in onPlayerError() and cleared on each load(). hlsFallbackTried
     * limits that fallback to one try per load.
     */
    public String forcedMimeType;
    public boolean hlsFallbackTried;
    /**
     * Counts scheduled retries since the last load(). retryPlayback() raises it and stops at 8 for
     * live or 3 for VOD, and it is reported in state and error events.
     */
    public int retryAttempt;
    /**
     * True from a scheduled retry until the ready state, a new load() or a fatal error. While
     * true, sendStateEvent() reports "reconnecting".
     */
    public boolean reconnecting;
    /**
     * Once sendErrorEvent() sets it, the reported state stays "error" until the next load() clears
     * it.
     */
    public boolean hasFatalError;
    /**
     * Seeded from the source on load() and refreshed with the current position before each VOD
     * retry. The HLS fallback prepares from it.
     */
    public long startPositionMs;
    public boolean resumeOnStart;
    /**
     * load() returns at once while this is true.
     */
    public boolean released;

    public ExoVideoPlayer(
            Context context,
            TextureRegistry.SurfaceTextureEntry textureEntry,
            boolean lowRam,
            EventForwarder eventSink,
            KeepScreenOnCallback playbackCallback) {
        this.context = context;
        this.textureEntry = textureEntry;
        this.lowRam = lowRam;
        this.eventSink = eventSink;
        this.playbackCallback = playbackCallback;
        surface = new Surface(textureEntry.surfaceTexture());
        // Default HTTP stack: redirects between http and https are followed, and connects and
        // reads each time out after 8 s, the same limits the OkHttp clients get in load().
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        httpFactory.setAllowCrossProtocolRedirects(true);
        httpFactory.setConnectTimeoutMs(8_000);
        httpFactory.setReadTimeoutMs(8_000);
        httpDataSourceFactory = httpFactory;
        dnsProvider = "system";
        // Each task is kept in a field so that handler.removeCallbacks() can remove exactly the
        // instance that was posted.
        retryRunnable = new PlayerTask(this, 0);
        stallRunnable = new PlayerTask(this, 1);
        watchdogRunnable = new PlayerTask(this, 2);
        startRunnable = new PositionTicker(2, this);
    }

    public void load(MediaSource source) {
        if (released) return;
        // Drops the previous source's timers first, so a pending retry or stall check is not left
        // queued against the new source.
        cancelCallbacks();
        this.source = source;
        // Per-source recovery state is reset here, so retries, the HLS fallback and a fatal error
        // from the previous source do not carry over.
        forcedMimeType = null;
        hlsFallbackTried = false;
        retryAttempt = 0;
        reconnecting = false;
        hasFatalError = false;
        resumeOnStart = false;
        startPositionMs = source.startPositionMs;
        boolean live = source.isLive;
        String dns = source.dns;

        ExoPlayer localPlayer = this.player;
        // The player is reused only when it exists and was built for the same live flag and DNS
        // mode. Both are fixed at build time: the buffer preset and error policy depend on live,
        // and the data source factory depends on the DNS mode. Example: switching from a VOD item
        // to a live item always rebuilds.
        if (localPlayer == null || lastIsLive != live || !Intrinsics.areEqual(dnsProvider, dns)) {
            // release() also detaches the listener and updates the wake lock before the new player
            // is built.
            release();
            OkHttpDataSource.Factory factory = null;
            // System DNS needs no OkHttp client. dataSourceFactory stays null and createPlayer()
            // falls back to httpDataSourceFactory.
            if (!dns.equals("system")) {
                OkHttpClient okHttp;
                // One cached HTTP client per DNS mode.
                synchronized (Providers.INSTANCE) {
                    HashMap clients = Providers.cache;
                    Object client = clients.get(dns);
                    // A client is built once per mode name and then reused from the shared cache,
                    // also by later players. The lock keeps two callers from building the same
                    // entry at once.
                    if (client == null) {
                        ChainedDns fallbackDns;
                        // Each named mode places its own resolver ahead of Dns.SYSTEM in the list
                        // handed to ChainedDns.
                        if (dns.equals("cloudflare")) {
                            List resolvers = CollectionsKt.listOf(new Dns[]{(Dns) Providers.cloudflareDns.getValue(), Dns.SYSTEM});
                            fallbackDns = new ChainedDns(resolvers);
                        } else if (dns.equals("google")) {
                            List resolvers = CollectionsKt.listOf(new Dns[]{(Dns) Providers.googleDns.getValue(), Dns.SYSTEM});
                            fallbackDns = new ChainedDns(resolvers);
                        } else {
                            // Any other mode name gets both resolvers, cloudflare first, with
                            // Dns.SYSTEM last.
                            List resolvers = CollectionsKt.listOf(new Dns[]{
                                    (Dns) Providers.cloudflareDns.getValue(), (Dns) Providers.googleDns.getValue(), Dns.SYSTEM});
                            fallbackDns = new ChainedDns(resolvers);
                        }
                        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                        clientBuilder.dns(fallbackDns);
                        TimeUnit unit = TimeUnit.SECONDS;
                        clientBuilder.connectTimeout(8L, unit);
                        clientBuilder.readTimeout(8L, unit);
                        clientBuilder.followRedirects(true);
                        clientBuilder.followSslRedirects(true);
                        clientBuilder.retryOnConnectionFailure(true);
                        clientBuilder.hostnameVerifier(CertHostnameVerifier.INSTANCE);
                        client = clientBuilder.build();
                        clients.put(dns, client);
                    }
                    okHttp = (OkHttpClient) client;
                }
                // A new factory wraps the cached client on each rebuild, so the headers set on it
                // below belong to this player only.
                OkHttpDataSource.Factory okFactory = new OkHttpDataSource.Factory(okHttp);
                factory = okFactory;
            }
            dataSourceFactory = factory;
            localPlayer = createPlayer(live);
            player = localPlayer;
            lastIsLive = live;
            dnsProvider = dns;
        }
        // Reset audio and text track overrides and enable the text track type.
        localPlayer.stop();
        localPlayer.clearMediaItems();
        DefaultTrackSelector.Parameters parameters = ((DefaultTrackSelector) localPlayer.getTrackSelector()).getParameters();
        DefaultTrackSelector.Parameters.Builder parametersBuilder = parameters.buildUpon();
        // Video overrides are left in place. Text is re-enabled because selectSubtitle(null) may
        // have disabled it for the previous source.
        parametersBuilder.clearOverridesOfType(1);
        parametersBuilder.clearOverridesOfType(3);
        parametersBuilder.setTrackTypeDisabled(3, false);
        localPlayer.setTrackSelectionParameters(parametersBuilder.build());
        // Headers are copied so that adding Referer leaves the source's own map unchanged. A
        // non-blank referrer replaces a "Referer" entry already in source.headers. Both factories
        // get the same agent and headers, whichever one createPlayer() chose.
        Map<String, String> headers = new HashMap<>(source.headers);
        String referer = source.referrer;
        if (referer != null && !StringsKt.isBlank(referer)) headers.put("Referer", referer);
        String agent = source.userAgent;
        String userAgent = agent != null && !StringsKt.isBlank(agent)
                ? agent : "MediaBox/1.0 (Android)";
        // The factories are changed in place before prepareSource(), so the data sources created
        // for the new item pick up these values.
        httpDataSourceFactory.setUserAgent(userAgent);
        httpDataSourceFactory.setDefaultRequestProperties(headers);
        OkHttpDataSource.Factory configuredFactory = dataSourceFactory;
        if (configuredFactory != null) {
            configuredFactory.setUserAgent(userAgent);
            configuredFactory.setDefaultRequestProperties(headers);
        }

        // Clears any subtitle lines still shown from the previous item.
        eventSink.invoke(MapsKt.mapOf(new Pair("event", "cues"), new Pair("lines", Collections.emptyList())));
        // The item is prepared before playWhenReady is set. With autoPlay false the item loads and
        // stays paused.
        prepareSource(localPlayer, source, source.startPositionMs);
        localPlayer.setPlayWhenReady(source.autoPlay);
        handler.post(startRunnable);
    }

    /**
     * Builds a player for one live flag. It reads dataSourceFactory, so load() sets that field
     * first. The caller owns the result and frees it through release().
     */
    public ExoPlayer createPlayer(boolean live) {
        // There are four presets: live with low RAM, live, VOD with low RAM, and VOD. The
        // live presets keep the min and max buffer equal.
        BufferPreset preset = live && lowRam
                ? new BufferPreset(8_000, 8_000, 500, 1_500)
                : live
                ? new BufferPreset(12_000, 12_000, 500, 1_500)
                : lowRam
                ? new BufferPreset(10_000, 20_000, 1_500, 3_000)
                : new BufferPreset(15_000, 40_000, 1_500, 3_000);
        // Example: a live stream on a low-RAM device keeps 8 s buffered, starts once 0.5 s is
        // buffered, and resumes at 1.5 s after a rebuffer. sendPositionEvent() divides by the same
        // start thresholds.
        int minBufferMs = preset.minBufferMs;
        int maxBufferMs = preset.maxBufferMs;
        int bufferForPlaybackMs = preset.bufferForPlaybackMs;
        int bufferForPlaybackAfterRebufferMs = preset.bufferForPlaybackAfterRebufferMs;
        // setBufferDurationsMs makes these checks.
        // Each check pairs the first value with the second as named. New presets must keep max ≥
        // min ≥ both playback thresholds, and keep the thresholds ≥ 0.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        minBufferMs,
                        maxBufferMs,
                        bufferForPlaybackMs,
                        bufferForPlaybackAfterRebufferMs)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context);
        // Extension renderers are used when present. Decoder fallback lets the player try another
        // decoder when the first one fails to initialise.
        renderers.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        renderers.setEnableDecoderFallback(true);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        extractorsFactory.setTsExtractorFlags(73);
        // Constant-bitrate seeking allows seeks in streams that have no seek index by assuming a
        // constant bitrate.
        extractorsFactory.setConstantBitrateSeekingEnabled(true);
        // DefaultDataSource handles file, asset and content URIs itself and sends network URIs to
        // the chosen HTTP factory.
        DefaultDataSource.Factory upstreamFactory = new DefaultDataSource.Factory(
                context,
                dataSourceFactory == null ? httpDataSourceFactory : dataSourceFactory);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(upstreamFactory, extractorsFactory);
        // Minimum retry count for failed loads inside the player: 2 for live and 4 for VOD, before
        // the error reaches onPlayerError().
        mediaSourceFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(live ? 2 : 4));
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        DefaultTrackSelector.Parameters selected = trackSelector.getParameters();
        DefaultTrackSelector.Parameters.Builder builder = selected.buildUpon();
        // Lets adaptive selection switch between tracks of different MIME types.
        builder.setAllowVideoMixedMimeTypeAdaptiveness(true);
        builder.setAllowAudioMixedMimeTypeAdaptiveness(true);
        trackSelector.setParameters(builder.build());
        AudioAttributes attributes = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context, renderers);
        playerBuilder.setLoadControl(loadControl);
        playerBuilder.setMediaSourceFactory(mediaSourceFactory);
        playerBuilder.setTrackSelector(trackSelector);
        // The true flag lets the player manage audio focus itself.
        playerBuilder.setAudioAttributes(attributes, true);
        // Pauses when audio output becomes noisy, such as when headphones are unplugged.
        playerBuilder.setHandleAudioBecomingNoisy(true);
        // Network wake mode holds wake and wifi locks during playback.
        playerBuilder.setWakeMode(C.WAKE_MODE_NETWORK);
        // build() comes last: any setting
        // added later must go before this line.
        ExoPlayer instance = playerBuilder.build();
        // Bind the texture's surface to the player.
        instance.setVideoSurface(surface);
        // Registering this object routes the Player.Listener callbacks below into this wrapper's
        // events.
        instance.addListener(this);
        return instance;
    }

    /**
     * Sets one media item on player and prepares it. load() and the HLS fallback both call it for
     * the current player.
     */
    public void prepareSource(ExoPlayer player, MediaSource source, long positionMs) {
        String url = source.url;
        Uri uri;
        if (url == null) {
            uri = null;
        } else {
            uri = Uri.parse(url);
        }
        // A MIME type forced by the HLS fallback in onPlayerError() wins over the extension guess. A null MIME
        // leaves detection to the player.
        String mime = forcedMimeType != null ? forcedMimeType : inferMimeType(source.url);
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setMimeType(mime).build();
        // VOD resumes at the given position; live starts at the default position.
        if (!source.isLive && positionMs > 0L) {
            // Example: a VOD source with positionMs 90000 starts at 1:30. A position of 0, or any
            // live source, takes the other branch.
            player.setMediaItem(mediaItem, positionMs);
        } else {
            // resetPosition true discards the previous item's position, so live playback starts at
            // its default position.
            player.setMediaItem(mediaItem, true);
        }
        player.prepare();
    }

    public static String inferMimeType(String url) {
        // Strips the query, then the fragment, then lower-cases. For example,
        // "/live/index.M3U8?t=1#a" ends in ".m3u8" and gives HLS. Every other extension returns
        // null, and onPlayerError() relies on that null to try the HLS fallback.
        String noQuery = StringsKt.substringBefore(url, '?', url);
        String path = StringsKt.substringBefore(noQuery, '#', noQuery).toLowerCase(Locale.ROOT);
        // ".m3u" also maps to HLS. The check runs on the lower-cased path, so ".MPD" gives DASH,
        // while "clip.mp4" gives null.
        if (path.endsWith(".m3u8") || path.endsWith(".m3u")) return "application/x-mpegURL";
        if (path.endsWith(".mpd")) return "application/dash+xml";
        return null;
    }

    /**
     * Schedules one reconnect attempt or, once the limit is reached, ends the session as fatal. It
     * is called for an ended live stream and for errors that onPlayerError() treats as network
     * errors.
     */
    public void retryPlayback() {
        ExoPlayer localPlayer = player;
        if (localPlayer == null) return;
        MediaSource currentSource = source;
        if (currentSource == null) return;
        // The limit is 8 attempts for live and 3 for VOD. When it is reached, sendErrorEvent(null)
        // reports code 2000 with the stream-ended name and the fixed message.
        int max = currentSource.isLive ? 8 : 3;
        if (retryAttempt >= max) {
            sendErrorEvent(null);
            return;
        }
        // VOD stores the current position before the retry. Live keeps the value set by load().
        if (!currentSource.isLive) startPositionMs = localPlayer.getCurrentPosition();
        retryAttempt++;
        reconnecting = true;
        // Pending timers are cleared so that a stall check or watchdog from the failed attempt
        // cannot run during the backoff, and any earlier retry is replaced.
        handler.removeCallbacks(stallRunnable);
        handler.removeCallbacks(watchdogRunnable);
        handler.removeCallbacks(retryRunnable);
        // Exponential backoff: 500 ms doubled per attempt, capped at 8 s.
        long delay = Math.min(8_000L, 500L << (retryAttempt - 1));
        // Example: attempts 1 to 5 wait 500, 1000, 2000, 4000 and 8000 ms, and live attempts 6 to
        // 8 stay at 8000. The state event reports "reconnecting" with the new attempt number.
        sendStateEvent();
        handler.postDelayed(retryRunnable, delay);
    }

    public void selectSubtitle(String id) {
        // A null id turns subtitles off: text overrides are cleared, the text type is disabled,
        // and an empty cues event clears the shown lines. With no player, nothing happens and no
        // event is sent.
        if (id == null) {
            ExoPlayer currentPlayer = player;
            if (currentPlayer == null) return;
            DefaultTrackSelector.Parameters parameters = ((DefaultTrackSelector) currentPlayer.getTrackSelector()).getParameters();
            DefaultTrackSelector.Parameters.Builder builder = parameters.buildUpon();
            builder.clearOverridesOfType(3);
            builder.setTrackTypeDisabled(3, true);
            currentPlayer.setTrackSelectionParameters(builder.build());
            eventSink.invoke(MapsKt.mapOf(
                    new Pair("event", "cues"),
                    new Pair("lines", Collections.emptyList())));
            return;
        }
        // Any other id goes to selectTrack() for the text type, which also re-enables that type.
        selectTrack(3, id);
    }

    /**
     * Applies an id of the form "group:track" as built by collectTracks(). An id that fails to
     * parse or no longer matches the current tracks is ignored with no event. Example: "2:1"
     * selects track 1 of group 2 only if that group has the requested type and at least two
     * tracks.
     */
    public void selectTrack(int type, String id) {
        ExoPlayer currentPlayer = player;
        if (currentPlayer == null) return;
        if (id == null) return;
        // Parts after the second are ignored, so "2:1:x" acts as "2:1". "2" alone has no track
        // part and returns.
        List<String> parts = StringsKt.split(id, new char[]{':'}, false, 0);
        String rawGroup = CollectionsKt.getOrNull(parts, 0);
        Integer groupValue = rawGroup == null ? null : StringsKt.toIntOrNull(rawGroup);
        if (groupValue == null) return;
        int groupIndex = groupValue;
        String rawTrack = CollectionsKt.getOrNull(parts, 1);
        Integer trackValue = rawTrack == null ? null : StringsKt.toIntOrNull(rawTrack);
        if (trackValue == null) return;
        int trackIndex = trackValue;
        List<Tracks.Group> trackGroups =
                currentPlayer.getCurrentTracks().getGroups();
        // getOrNull also turns a negative or too-large group index into null.
        Tracks.Group group = CollectionsKt.getOrNull(trackGroups, groupIndex);
        if (group == null) return;
        TrackGroup groupInfo =
                group.getMediaTrackGroup();
        // The type check stops an audio id from being applied as a text override, and a text id as
        // an audio one.
        if (groupInfo.type != type || trackIndex < 0
                || trackIndex >= group.length) return;
        DefaultTrackSelector.Parameters initial = ((DefaultTrackSelector) currentPlayer.getTrackSelector()).getParameters();
        DefaultTrackSelector.Parameters.Builder builder = initial.buildUpon();
        // Enabling the type undoes an earlier selectSubtitle(null). setOverrideForType replaces
        // any existing override for that track type.
        builder.setTrackTypeDisabled(type, false);
        TrackSelectionOverride override = new TrackSelectionOverride(
                groupInfo,
                trackIndex);
        builder.setOverrideForType(override);
        currentPlayer.setTrackSelectionParameters(builder.build());
    }

    public void setPlaybackSpeed(float speed) {
        ExoPlayer localPlayer = player;
        if (localPlayer == null) return;
        // Example: 8.0 becomes 4.0 and 0.1 becomes 0.25. Pitch is copied from the current
        // parameters, so only the speed changes.
        float clamped = RangesKt.coerceIn(speed, 0.25f, 4.0f);
        PlaybackParameters current = localPlayer.getPlaybackParameters();
        PlaybackParameters parameters = new PlaybackParameters(clamped, current.pitch);
        localPlayer.setPlaybackParameters(parameters);
    }

    /**
     * Releases the current player, if any, and clears the field, so a second call only updates the
     * wake lock. The texture surface field is kept for the next player.
     */
    public void release() {
        ExoPlayer localPlayer = player;
        if (localPlayer != null) {
            // Detach this listener.
            localPlayer.removeListener(this);
            // Unbinds the shared surface so that it is no longer attached to the player being
            // released.
            localPlayer.setVideoSurface(null);
            // Free the audio track, wake and wifi locks and audio focus.
            // Reset the playback info to idle.
            // This releases the player's own surface, not the texture surface held by this object.
            localPlayer.release();
        }
        player = null;
        // The wake-lock callback runs after player is cleared.
        playbackCallback.updateWakeLock();
    }

    /**
     * Removes all four runnables. load() and sendErrorEvent() call it, and removing a runnable
     * that is not queued does nothing.
     */
    public void cancelCallbacks() {
        handler.removeCallbacks(startRunnable);
        handler.removeCallbacks(retryRunnable);
        handler.removeCallbacks(stallRunnable);
        handler.removeCallbacks(watchdogRunnable);
    }

    /**
     * For a live source, buffering arms the 12 s stall timer, ready cancels it and ends
     * reconnecting, and ended calls retryPlayback() in place of the usual events. Example: a VOD
     * stream that ends reports state "ended" and is not retried.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        MediaSource currentSource = source;
        if (state == 3) {
            handler.removeCallbacks(stallRunnable);
            reconnecting = false;
        } else if (state == 2) {
            // Removing before posting keeps at most one stall timer, so each entry into buffering
            // restarts the 12 s count.
            handler.removeCallbacks(stallRunnable);
            if (currentSource != null && currentSource.isLive) {
                handler.postDelayed(stallRunnable, 12_000L);
            }
        } else if (state == 4 && currentSource != null && currentSource.isLive) {
            // Returns early because retryPlayback() sends its own state or error event.
            retryPlayback();
            return;
        }
        sendStateEvent();
        sendPositionEvent();
    }

    /**
     * Tries three recoveries before giving up: rejoining the live window, a single HLS retry for
     * unrecognised containers, and backoff retries for network-like errors. Any other error, or
     * one after the retry limit, goes to sendErrorEvent() with the original error.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        ExoPlayer currentPlayer = player;
        if (currentPlayer == null) return;
        MediaSource currentSource = source;
        if (currentSource == null) return;
        int code = error.errorCode;
        // Behind the live window: seek to the default position and prepare again.
        if (code == 1002) {
            // This path does not count as a retry attempt.
            currentPlayer.seekToDefaultPosition(
                    currentPlayer.getCurrentMediaItemIndex());
            currentPlayer.prepare();
            return;
        }
        // Unrecognised container without a known extension: retry once as HLS.
        if (code == 3003
                && !hlsFallbackTried && forcedMimeType == null
                && inferMimeType(currentSource.url) == null) {
            // Applies only when the URL has no .m3u8, .m3u or .mpd extension, no MIME has been
            // forced, and the fallback was not tried since load(). Example: "stream.php" failing
            // with 3003 is prepared again as HLS, and a second 3003 falls through to the checks
            // below.
            hlsFallbackTried = true;
            forcedMimeType = "application/x-mpegURL";
            prepareSource(currentPlayer, currentSource, startPositionMs);
            return;
        }
        // VOD retries only I/O errors, codes 2000 to 2999. Live also retries parsing (3xxx),
        // decoding (4xxx), timeout (1003) and unspecified (1000). Example: decoding error 4003 is
        // fatal at once for VOD but retried for live.
        boolean networkError =
                (code >= 2000 && code < 3000)
                        || (currentSource.isLive && code >= 3000 && code < 4000)
                        || (currentSource.isLive && code >= 4000 && code < 5000)
                        || (currentSource.isLive && (code == 1003 || code == 1000));
        // Uses the same limits as retryPlayback(). Checking here means an exhausted retry reports
        // the real error instead of the null stream-ended one.
        boolean retryable = (currentSource.isLive ? (retryAttempt < 8) : (retryAttempt < 3));
        if (networkError && retryable) {
            retryPlayback();
            return;
        }
        sendErrorEvent(error);
    }

    @Override
    public void onVolumeChanged(float volume) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Each isPlaying change restarts the 15 s watchdog, and the watchdog is armed only while
        // playing: after 15 s of steady play it resets the retry count.
        handler.removeCallbacks(watchdogRunnable);
        if (isPlaying) {
            handler.postDelayed(watchdogRunnable, 15_000L);
        }
        // The wake-lock callback is told of every change in isPlaying.
        playbackCallback.updateWakeLock();
        sendStateEvent();
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Sends the state so that a pause or resume is reported even when the playback state stays
        // the same. Ready with playWhenReady false maps to "paused".
        sendStateEvent();
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        // Lists audio (type 1) and text (type 3) tracks with ids that selectTrack() accepts. Video
        // tracks are not reported.
        eventSink.invoke(MapsKt.mapOf(
                new Pair("event", "tracks"),
                new Pair("audio", collectTracks(tracks, 1)),
                new Pair("subtitles", collectTracks(tracks, 3))));
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        // Only non-blank text is sent. Cues without text, such as image cues, are dropped, so an
        // empty list means nothing to show.
        List<String> lines = new ArrayList<>();
        for (Cue cue : (Iterable<Cue>) cueGroup.cues) {
            CharSequence text = cue.text;
            String line = text == null ? null : text.toString();
            if (line != null && !StringsKt.isBlank(line)) {
                lines.add(line);
            }
        }
        eventSink.invoke(MapsKt.mapOf(
                new Pair("event", "cues"),
                new Pair("lines", lines)));
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public void onRepeatModeChanged(int value) {
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands value) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int value) {
    }

    @Override
    public void onSurfaceSizeChanged(int first, int second) {
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo value) {
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters value) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean value) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean value) {
    }

    @Override
    public void onCues(List cues) {
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // Sizes of zero or less, as reported before the size is known, are skipped so the texture
        // buffer is never set to an empty size here.
        if (videoSize.width <= 0 || videoSize.height <= 0) return;
        // Matching the texture buffer to the video keeps frames at their native resolution.
        // pixelRatio lets the app correct non-square pixels.
        textureEntry.surfaceTexture().setDefaultBufferSize(videoSize.width, videoSize.height);
        eventSink.invoke(MapsKt.mapOf(
                new Pair("event", "videoSize"),
                new Pair("width", videoSize.width),
                new Pair("height", videoSize.height),
                new Pair("pixelRatio", (double) videoSize.pixelWidthHeightRatio)));
    }

    @Override
    public void onRenderedFirstFrame() {
        ExoPlayer localPlayer = player;
        if (localPlayer != null) {
            VideoSize videoSize =
                    localPlayer.getVideoSize();
            // Sends the current size again before firstFrame, so the app has the dimensions when
            // the first frame is announced.
            if (videoSize != null) onVideoSizeChanged(videoSize);
        }
        eventSink.invoke(MapsKt.mapOf(new Pair("event", "firstFrame")));
    }

    public void sendPositionEvent() {
        ExoPlayer currentPlayer = player;
        // Without a player or source, no event is sent.
        if (currentPlayer == null) return;
        MediaSource currentSource = source;
        if (currentSource == null) return;
        long buffered = currentPlayer.getTotalBufferedDuration();
        int state = currentPlayer.getPlaybackState();
        // While buffering, the percentage compares buffered time with the presets' start
        // threshold, 500 ms for live and 1500 ms for VOD, capped at 99. Example: 750 ms buffered
        // on VOD gives 50, and 3000 ms gives 200, sent as 99. Ready and ended send 100, other
        // states 0.
        int percent = state == 2
                ? (int) Math.max(0L, Math.min(99L, (buffered * 100) / (currentSource.isLive ? 500L : 1_500L)))
                : (state == 3 || state == 4 ? 100 : 0);
        // getDuration() gives C.TIME_UNSET (-9223372036854775807L) when the duration is unknown.
        // This value is sent as a null durationMs.
        long duration = currentPlayer.getDuration();
        eventSink.invoke(MapsKt.mapOf(
                new Pair("event", "position"),
                new Pair("positionMs", currentPlayer.getCurrentPosition()),
                new Pair("durationMs", duration == -9223372036854775807L ? null : duration),
                new Pair("bufferedMs", buffered),
                new Pair("bufferPercent", percent)));
    }

    public void sendStateEvent() {
        ExoPlayer localPlayer = player;
        String stateName;
        // The first matching rule wins: error, then reconnecting, then idle without a player or
        // source, then the player's own state. Example: a retry that is buffering reports
        // "reconnecting" until the ready state clears the flag.
        if (hasFatalError) stateName = "error";
        else if (reconnecting) stateName = "reconnecting";
        else if (localPlayer == null || source == null) stateName = "idle";
        else if (localPlayer.getPlaybackState() == 2) stateName = "buffering";
        else if (localPlayer.getPlaybackState() == 3) stateName = localPlayer.getPlayWhenReady() ? "playing" : "paused";
        else if (localPlayer.getPlaybackState() == 4) stateName = "ended";
        else stateName = "idle";
        // playWhenReady is false when there is no player, and isLive is false when there is no
        // source.
        eventSink.invoke(MapsKt.mapOf(
                new Pair("event", "state"),
                new Pair("state", stateName),
                new Pair("playWhenReady", localPlayer != null && localPlayer.getPlayWhenReady()),
                new Pair("attempt", retryAttempt),
                new Pair("isLive", source != null && source.isLive)));
    }

    /**
     * Ends the session: timers are cancelled, and hasFatalError keeps the state at "error" until
     * the next load(). error is null when retryPlayback() ran out of attempts.
     */
    public void sendErrorEvent(PlaybackException error) {
        cancelCallbacks();
        reconnecting = false;
        hasFatalError = true;
        // The HTTP status is read only from the direct cause, not from causes nested deeper.
        HttpDataSource.InvalidResponseCodeException httpException =
                error == null ? null
                        : ((Throwable) error.getCause())
                        instanceof HttpDataSource.InvalidResponseCodeException
                        ? (HttpDataSource.InvalidResponseCodeException)
                        (Throwable) error.getCause()
                        : null;
        // Set only when the cause is an InvalidResponseCodeException.
        Integer httpStatus = httpException == null ? null : httpException.responseCode;
        // The message comes from the cause first, then from the error itself, then falls back to a
        // fixed text. Example: a null error gets code 2000, codeName ERROR_CODE_STREAM_ENDED and
        // the fixed text.
        String message = null;
        if (error != null && error.getCause() != null) {
            message = error.getCause().getMessage();
        }
        if (message == null) {
            message = error != null ? error.getMessage() : null;
        }
        if (message == null) {
            message = "The stream ended and could not be resumed";
        }
        eventSink.invoke(MapsKt.mapOf(
                new Pair("event", "error"),
                new Pair("code", error == null ? 2000 : error.errorCode),
                new Pair("codeName", errorCodeName(error)),
                new Pair("message", message),
                new Pair("httpStatus", httpStatus),
                new Pair("attempts", retryAttempt)));
        // The state event that follows reports "error".
        sendStateEvent();
    }

    /**
     * Builds one map per track of the given type. groupIndex counts every group, including skipped
     * ones, so ids match the indices that selectTrack() looks up in
     * getCurrentTracks().getGroups(). Example: with groups video, audio and text, the text track
     * gets id "2:0".
     */
    public static ArrayList collectTracks(Tracks tracks, int type) {
        ArrayList<Object> result = new ArrayList<>();
        int groupIndex = 0;
        for (Tracks.Group group : tracks.getGroups()) {
            int currentGroupIndex = groupIndex++;
            if (group.getMediaTrackGroup().type != type) continue;
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                Format format =
                        group.getMediaTrackGroup().getFormat(trackIndex);
                result.add(MapsKt.mapOf(
                        new Pair("id", currentGroupIndex + ":" + trackIndex),
                        new Pair("language", format.language),
                        new Pair("label", format.label),
                        new Pair("mimeType", format.sampleMimeType),
                        new Pair("codecs", format.codecs),
                        new Pair("channels", format.channelCount > 0
                                ? format.channelCount : null),
                        new Pair("bitrate", format.bitrate > 0
                                ? format.bitrate : null),
                        new Pair("selected", group.isTrackSelected(trackIndex)),
                        new Pair("supported",
                                group.getTrackSupport(trackIndex) == C.FORMAT_HANDLED)));
            }
        }
        return result;
    }

    /**
     * Maps a PlaybackException code to its constant name for the codeName field. Null stands for
     * the retry limit reached in retryPlayback().
     */
    private static String errorCodeName(PlaybackException error) {
        if (error == null) return "ERROR_CODE_STREAM_ENDED";
        int code = error.errorCode;
        switch (code) {
            case -110:
                return "ERROR_CODE_CONTENT_ALREADY_PLAYING";
            case -109:
                return "ERROR_CODE_END_OF_PLAYLIST";
            case -108:
                return "ERROR_CODE_SETUP_REQUIRED";
            case -107:
                return "ERROR_CODE_SKIP_LIMIT_REACHED";
            case -106:
                return "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
            case -105:
                return "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
            case -104:
                return "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
            case -103:
                return "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
            case -102:
                return "ERROR_CODE_AUTHENTICATION_EXPIRED";
            case -100:
                return "ERROR_CODE_DISCONNECTED";
            case -6:
                return "ERROR_CODE_NOT_SUPPORTED";
            case -4:
                return "ERROR_CODE_PERMISSION_DENIED";
            case -3:
                return "ERROR_CODE_BAD_VALUE";
            case -2:
                return "ERROR_CODE_INVALID_STATE";
            case 1000:
                return "ERROR_CODE_UNSPECIFIED";
            case 1001:
                return "ERROR_CODE_REMOTE_ERROR";
            case 1002:
                return "ERROR_CODE_BEHIND_LIVE_WINDOW";
            case 1003:
                return "ERROR_CODE_TIMEOUT";
            case 1004:
                return "ERROR_CODE_FAILED_RUNTIME_CHECK";
            case 2000:
                return "ERROR_CODE_IO_UNSPECIFIED";
            case 2001:
                return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case 2002:
                return "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
            case 2003:
                return "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
            case 2004:
                return "ERROR_CODE_IO_BAD_HTTP_STATUS";
            case 2005:
                return "ERROR_CODE_IO_FILE_NOT_FOUND";
            case 2006:
                return "ERROR_CODE_IO_NO_PERMISSION";
            case 2007:
                return "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
            case 2008:
                return "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
            case 3001:
                return "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
            case 3002:
                return "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
            case 3003:
                return "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
            case 3004:
                return "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
            case 4001:
                return "ERROR_CODE_DECODER_INIT_FAILED";
            case 4002:
                return "ERROR_CODE_DECODER_QUERY_FAILED";
            case 4003:
                return "ERROR_CODE_DECODING_FAILED";
            case 4004:
                return "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
            case 4005:
                return "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
            case 4006:
                return "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
            case 5001:
                return "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
            case 5002:
                return "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
            case 5003:
                return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
            case 5004:
                return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
            case 6000:
                return "ERROR_CODE_DRM_UNSPECIFIED";
            case 6001:
                return "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
            case 6002:
                return "ERROR_CODE_DRM_PROVISIONING_FAILED";
            case 6003:
                return "ERROR_CODE_DRM_CONTENT_ERROR";
            case 6004:
                return "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
            case 6005:
                return "ERROR_CODE_DRM_DISALLOWED_OPERATION";
            case 6006:
                return "ERROR_CODE_DRM_SYSTEM_ERROR";
            case 6007:
                return "ERROR_CODE_DRM_DEVICE_REVOKED";
            case 6008:
                return "ERROR_CODE_DRM_LICENSE_EXPIRED";
            case 7000:
                return "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
            case 7001:
                return "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
            // Example: 1000005 gives "custom error code", and the unlisted 2009 gives "invalid
            // error code".
            default:
                return (code >= 1000000
                        ? "custom error code" : "invalid error code");
        }
    }
}
