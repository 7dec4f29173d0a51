package app.player;

import A.B_2;
import A.l_2;

import C.m_2;
import C.o_2;

import E.I_2;
import E.h0_2;
import E.n_2;
import E.q0_2;

import O1.k_2;

import T.q_2;

import Y.t_2;

import Y0.G_2;
import Y0.Y_2;

import android.content.Context;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import p1.p_2;
import p1.s_2;

import x.E_2;
import x.F_2;
import x.H_2;
import x.L_2;
import x.M_2;
import x.N_2;
import x.O_2;
import x.P_2;
import x.T_2;
import x.U_2;
import x.V_2;
import x.r;
import x.u_2;
import x.w_2;
import x.x_2;
import x.z_2;

/**
 * Bridges one player instance to a Flutter texture and reports state, position, track, cue and
 * error events through eventSink. Every load resets the retry state, but the player is rebuilt
 * only when one of its fixed settings changes.
 */
public final class ExoVideoPlayer implements H_2 {
    public final Context context;
    public final TextureRegistry.SurfaceTextureEntry textureEntry;
    public final boolean lowLatency;
    public final EventSink eventSink;
    public final androidx.activity.d_2 playbackCallback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Surface surface;
    public final o_2 httpDataSourceFactory;
    public final PlayerRunnable retryRunnable;
    public final PlayerRunnable stallRunnable;
    public final PlayerRunnable watchdogRunnable;
    public final S1.d_2 startRunnable;

    public I_2 player;
    public PlaybackSource source;
    public boolean lastIsLive;
    public String dnsProvider;
    public D.b_2 dataSourceFactory;
    public String forcedMimeType;
    public boolean hlsFallbackTried;
    public int retryAttempt;
    public boolean reconnecting;
    public boolean hasFatalError;
    public long startPositionMs;
    public boolean stalled;
    public boolean released;

    public ExoVideoPlayer(
            Context context,
            TextureRegistry.SurfaceTextureEntry textureEntry,
            boolean lowLatency,
            EventSink eventSink,
            androidx.activity.d_2 playbackCallback) {
        this.context = context;
        this.textureEntry = textureEntry;
        this.lowLatency = lowLatency;
        this.eventSink = eventSink;
        this.playbackCallback = playbackCallback;
        surface = new Surface(textureEntry.surfaceTexture());
        o_2 dataSource = new o_2(0);
        dataSource.k = true;
        // These are the same 8 s values given to the DNS-specific clients below, so both paths
        // behave alike.
        dataSource.i = 8_000;
        dataSource.j = 8_000;
        httpDataSourceFactory = dataSource;
        // Starts as "system", the mode that uses httpDataSourceFactory directly.
        dnsProvider = "system";
        retryRunnable = new PlayerRunnable(this, 0);
        stallRunnable = new PlayerRunnable(this, 1);
        watchdogRunnable = new PlayerRunnable(this, 2);
        startRunnable = new S1.d_2(2, this);
    }

    public void load(PlaybackSource source) {
        if (released) return;
        // Any pending start, retry, stall or watchdog callback belongs to the previous source and
        // would otherwise act on the new one.
        cancelCallbacks();
        this.source = source;
        forcedMimeType = null;
        hlsFallbackTried = false;
        retryAttempt = 0;
        reconnecting = false;
        hasFatalError = false;
        stalled = false;
        startPositionMs = source.startPositionMs;
        boolean live = source.isLive;
        String dns = source.dnsMode;

        I_2 localPlayer = this.player;
        // Buffer sizes and the data source factory are fixed when the player is built. A change of
        // live flag or DNS mode therefore needs a new player; otherwise the existing one is
        // reused.
        if (localPlayer == null || lastIsLive != live || !A1.h.a(dnsProvider, dns)) {
            release();
            D.b_2 factory = null;
            // "system" leaves factory null, and createPlayer then falls back to
            // httpDataSourceFactory.
            if (!dns.equals("system")) {
                O1.t_2 okHttp;
                // One cached HTTP client per DNS mode.
                synchronized (DnsClients.lock) {
                    // The map is static and shared by all instances, so each DNS mode builds its
                    // client only once.
                    HashMap clients = DnsClients.clients;
                    Object client = clients.get(dns);
                    if (client == null) {
                        FallbackDns fallbackDns;
                        if (dns.equals("cloudflare")) {
                            List resolvers = p1.i_2.M(new k_2[]{(k_2) DnsClients.cloudflare.a(), k_2.a_3});
                            fallbackDns = new FallbackDns(resolvers);
                        } else if (dns.equals("google")) {
                            List resolvers = p1.i_2.M(new k_2[]{(k_2) DnsClients.google.a(), k_2.a_3});
                            fallbackDns = new FallbackDns(resolvers);
                        } else {
                            // Any other mode name gets both resolvers, cloudflare first, with
                            // k_2.a_3 last.
                            List resolvers = p1.i_2.M(new k_2[]{
                                    (k_2) DnsClients.cloudflare.a(), (k_2) DnsClients.google.a(), k_2.a_3});
                            fallbackDns = new FallbackDns(resolvers);
                        }
                        O1.s_2 clientBuilder = new O1.s_2();
                        if (!fallbackDns.equals(clientBuilder.k)) {
                            clientBuilder.z = null;
                        }
                        clientBuilder.k = fallbackDns;
                        TimeUnit unit = TimeUnit.SECONDS;
                        clientBuilder.v = Q1.b_2.b(8L, unit);
                        clientBuilder.w = Q1.b_2.b(8L, unit);
                        clientBuilder.h_2 = true;
                        clientBuilder.i = true;
                        clientBuilder.f = true;
                        client = new O1.t_2(clientBuilder);
                        clients.put(dns, client);
                    }
                    okHttp = (O1.t_2) client;
                }
                D.b_2 okFactory = new D.b_2();
                okFactory.j = okHttp;
                okFactory.i = new m_2(1, (byte) 0);
                factory = okFactory;
            }
            dataSourceFactory = factory;
            localPlayer = createPlayer(live);
            player = localPlayer;
            lastIsLive = live;
            dnsProvider = dns;
        }
        // Reset audio and text track overrides and enable the text track type.
        localPlayer.A();
        localPlayer.a();
        localPlayer.F();
        T.j_2 parameters = ((q_2) localPlayer.h).e();
        T.i_2 captionParameters = new T.i_2(parameters);
        captionParameters.a(1);
        captionParameters.a(3);
        captionParameters.c(3, false);
        localPlayer.y(new T.j_2(captionParameters));
        // Copied so the Referer added below does not change source.headers. A non-blank referer
        // replaces any Referer already in the map.
        Map<String, String> headers = new HashMap<>(source.headers);
        String referer = source.referer;
        if (referer != null && !G1.e_2.a0(referer)) headers.put("Referer", referer);
        String agent = source.userAgent;
        String userAgent = agent != null && !G1.e_2.a0(agent)
                ? agent : "MediaBox/1.0 (Android)";
        // Set on every load, including when the player is reused, because both factories outlive a
        // single source.
        httpDataSourceFactory.m = userAgent;
        ((m_2) httpDataSourceFactory.l).q(headers);
        // Headers go on both factories because createPlayer uses whichever one applies to the
        // current DNS mode.
        D.b_2 configuredFactory = dataSourceFactory;
        if (configuredFactory != null) {
            configuredFactory.k = userAgent;
            ((m_2) configuredFactory.i).q(headers);
        }

        // Sends the same cues event that selectSubtitle(null) sends, before the new source is
        // prepared.
        eventSink.send(s_2.S(new o1.b_2("event", "cues"), new o1.b_2("lines", p_2.i)));
        prepareSource(localPlayer, source, source.startPositionMs);
        localPlayer.x(source.autoPlay);
        // Posted rather than called here, so startRunnable runs on the main looper after load
        // returns.
        handler.post(startRunnable);
    }

    public I_2 createPlayer(boolean live) {
        // There are four presets: live with low latency, live, VOD with low latency, and VOD. The
        // live presets keep the min and max buffer equal.
        U.h control = live && lowLatency
                ? new U.h(8_000, 8_000, 500, 1_500)
                : live
                ? new U.h(12_000, 12_000, 500, 1_500)
                : lowLatency
                ? new U.h(10_000, 20_000, 1_500, 3_000)
                : new U.h(15_000, 40_000, 1_500, 3_000);
        int minBufferMs = control.a;
        int maxBufferMs = control.b;
        int bufferForPlaybackMs = control.c;
        int bufferForPlaybackAfterRebufferMs = control.d;
        // Each check pairs the first value with the second as named. New presets must keep max ≥
        // min ≥ both playback thresholds, and keep the thresholds ≥ 0.
        E.l_2.a(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0");
        E.l_2.a(bufferForPlaybackAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
        E.l_2.a(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs");
        E.l_2.a(minBufferMs, bufferForPlaybackAfterRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        E.l_2.a(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
        E.l_2.a(0, 0, "backBufferDurationMs", "0");
        E.l_2 loadControl = new E.l_2(
                new U.e_2(),
                minBufferMs,
                maxBufferMs,
                bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs,
                true);
        n_2 renderers = new n_2(context);
        renderers.c = 1;
        renderers.d = true;
        Y.n_2 clock = new Y.n_2();
        synchronized (clock) {
            clock.b = 73;
        }
        clock.c();
        m_2 mediaSourceFactory = new m_2(
                context,
                dataSourceFactory == null ? httpDataSourceFactory : dataSourceFactory);
        Q.o_2 factory = new Q.o_2(mediaSourceFactory, clock);
        factory.f(new N1.i_2(live ? 2 : 4));
        q_2 trackSelector = new q_2(context);
        T.j_2 selected = trackSelector.e();
        T.i_2 builder = new T.i_2(selected);
        builder.w = true;
        builder.r = true;
        trackSelector.j(new T.j_2(builder));
        x.e_2 attributes = new x.e_2(3);
        E.t_2 playerBuilder = new E.t_2(context, renderers);
        A.a_2.i(!playerBuilder.u);
        playerBuilder.f = new E.p_2(0, loadControl);
        A.a_2.i(!playerBuilder.u);
        playerBuilder.d = new E.p_2(2, factory);
        A.a_2.i(!playerBuilder.u);
        playerBuilder.e = new E.p_2(1, trackSelector);
        A.a_2.i(!playerBuilder.u);
        playerBuilder.j = attributes;
        playerBuilder.k = true;
        A.a_2.i(!playerBuilder.u);
        playerBuilder.m = true;
        A.a_2.i(!playerBuilder.u);
        playerBuilder.l = 2;
        A.a_2.i(!playerBuilder.u);
        // u is set last, and each setter above first checks that it is still false. Any setting
        // added later must go before this line.
        playerBuilder.u = true;
        I_2 instance = new I_2(playerBuilder);
        // Bind the texture's surface to the player.
        instance.F();
        instance.z(surface);
        instance.s(
                surface == null ? 0 : -1,
                surface == null ? 0 : -1);
        // release() finds this registration by matching equals(this).
        instance.l.a(this);
        return instance;
    }

    public void prepareSource(I_2 player, PlaybackSource source, long positionMs) {
        t_2 clippingBuilder = new t_2();
        new w.b_2();
        List streamKeys = Collections.emptyList();
        Y_2 subtitleConfigurations = Y_2.m;
        I.t_2 liveBuilder = new I.t_2();
        u_2 requestMetadata = u_2.a;
        String url = source.url;
        Uri uri;
        // A null URL gives a media item without local configuration.
        if (url == null) {
            uri = null;
        } else {
            uri = Uri.parse(url);
        }
        // A MIME type forced by the HLS fallback in C() wins over the extension guess. A null MIME
        // leaves detection to the player.
        String mime = forcedMimeType != null ? forcedMimeType : inferMimeType(source.url);
        x.t_2 localConfiguration = uri != null
                ? new x.t_2(uri, mime, null, streamKeys, subtitleConfigurations, -9223372036854775807L)
                : null;
        w_2 mediaItem = new w_2("", new r(clippingBuilder), localConfiguration, new x.s_2(liveBuilder),
                z_2.y, requestMetadata);
        // VOD resumes at the given position; live starts at the default position.
        if (!source.isLive && positionMs > 0L) {
            Y_2 mediaItems = G_2.n(mediaItem);
            player.F();
            ArrayList mediaSources = player.d(mediaItems);
            player.F();
            player.w(mediaSources, 0, positionMs, false);
        } else {
            Y_2 mediaItems = G_2.n(mediaItem);
            player.F();
            ArrayList mediaSources = player.d(mediaItems);
            player.F();
            player.w(mediaSources, -1, -9223372036854775807L, true);
        }
        player.t();
    }

    public static String inferMimeType(String url) {
        // Strips the query, then the fragment, then lower-cases. For example,
        // "/live/index.M3U8?t=1#a" ends in ".m3u8" and gives HLS. Every other extension returns
        // null, and C() relies on that null to try the HLS fallback.
        String path = G1.e_2.g0(G1.e_2.g0(url, '?'), '#').toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8") || path.endsWith(".m3u")) return "application/x-mpegURL";
        if (path.endsWith(".mpd")) return "application/dash+xml";
        return null;
    }

    public void retryPlayback() {
        I_2 localPlayer = player;
        if (localPlayer == null) return;
        PlaybackSource currentSource = source;
        if (currentSource == null) return;
        // Live gets 8 attempts and VOD gets 3. retryAttempt is reset only by load().
        int max = currentSource.isLive ? 8 : 3;
        if (retryAttempt >= max) {
            // When attempts run out, the null error is reported as code 2000 with the fixed
            // "stream ended" message.
            sendErrorEvent(null);
            return;
        }
        // VOD resumes at the position reached before the failure.
        if (!currentSource.isLive) startPositionMs = localPlayer.i();
        retryAttempt++;
        reconnecting = true;
        // Clears the other timers so a stall or watchdog callback cannot start a second retry
        // during the backoff.
        handler.removeCallbacks(stallRunnable);
        handler.removeCallbacks(watchdogRunnable);
        handler.removeCallbacks(retryRunnable);
        // Exponential backoff: 500 ms doubled per attempt, capped at 8 s.
        long delay = Math.min(8_000L, 500L << (retryAttempt - 1));
        sendStateEvent();
        handler.postDelayed(retryRunnable, delay);
    }

    public void selectSubtitle(String id) {
        // Null turns subtitles off. It clears text overrides, disables the text type and sends a
        // cues event.
        if (id == null) {
            I_2 foregroundPlayer = player;
            if (foregroundPlayer == null) return;
            foregroundPlayer.F();
            T.j_2 noParameters = ((q_2) foregroundPlayer.h).e();
            T.i_2 noBuilder = new T.i_2(noParameters);
            noBuilder.a(3);
            noBuilder.c(3, true);
            foregroundPlayer.y(new T.j_2(noBuilder));
            eventSink.send(s_2.S(
                    new o1.b_2("event", "cues"),
                    new o1.b_2("lines", p_2.i)));
            return;
        }
        selectTrack(3, id);
    }

    public void selectTrack(int type, String id) {
        I_2 currentPlayer = player;
        if (currentPlayer == null) return;
        if (id == null) return;
        // Ids have the "group:track" form produced by collectTracks. A missing part, a non-numeric
        // part or an out-of-range index makes the call do nothing.
        List parts = G1.e_2.d0(id, new char[]{':'});
        String rawGroup = (String) p1.h.P(0, parts);
        Integer groupValue = rawGroup == null ? null : G1.l_2.N(rawGroup);
        if (groupValue == null) return;
        int groupIndex = groupValue;
        String rawTrack = (String) p1.h.P(1, parts);
        Integer trackValue = rawTrack == null ? null : G1.l_2.N(rawTrack);
        if (trackValue == null) return;
        int trackIndex = trackValue;
        currentPlayer.F();
        G_2 trackGroups =
                currentPlayer.Y.i.d.a;
        // Group indices count every group of every type, as in collectTracks. An id from an older
        // tracks event may now point at another group, and the type and range checks below catch
        // only part of that.
        U_2 group = (U_2) p1.h.P(groupIndex, trackGroups);
        if (group == null) return;
        O_2 groupInfo =
                group.b;
        if (groupInfo.c != type || trackIndex < 0
                || trackIndex >= group.a) return;
        currentPlayer.F();
        T.j_2 initial = ((q_2) currentPlayer.h).e();
        T.i_2 builder = new T.i_2(initial);
        // Re-enables the type before overriding it, because selectSubtitle(null) may have disabled
        // text.
        builder.c(type, false);
        P_2 override = new P_2(
                groupInfo,
                trackIndex);
        O_2 group2 = override.a;
        // Clears the existing overrides of this type so that only the new one applies.
        builder.a(group2.c);
        builder.p.put(group2, override);
        currentPlayer.y(new T.j_2(builder));
    }

    public void setPlaybackSpeed(float speed) {
        I_2 localPlayer = player;
        if (localPlayer == null) return;
        // Speed is clamped to 0.25–4.0, so 8.0 plays at 4.0. Pitch is kept from the current
        // parameters.
        float clamped = X1.d_2.k(speed, 0.25f, 4.0f);
        localPlayer.F();
        F_2 current = localPlayer.Y.o;
        F_2 parameters = new F_2(clamped, current.b);
        localPlayer.F();
        // Nothing is sent to the player when the parameters are unchanged.
        if (!localPlayer.Y.o.equals(parameters)) {
            h0_2 playbackInfo = localPlayer.Y.f(parameters);
            localPlayer.C++;
            localPlayer.k.p.a(4, parameters).b();
            localPlayer.D(playbackInfo, 0, false, 5, -9223372036854775807L, -1);
        }
    }

    /**
     * Tears down the player, and notifies playbackCallback even when there is no player. load()
     * calls this before building a new player. source and the retry fields keep their values.
     */
    public void release() {
        I_2 localPlayer = player;
        if (localPlayer != null) {
            // Detach this listener.
            localPlayer.F();
            A.m_2 listeners = localPlayer.l;
            listeners.f();
            CopyOnWriteArraySet holders = listeners.d;
            for (l_2 holder : (CopyOnWriteArraySet<l_2>) holders) {
                if (holder.a.equals(this)) {
                    A.k_2 event = listeners.c;
                    holder.d = true;
                    if (holder.c) {
                        holder.c = false;
                        x.m_2 flags = holder.b.b();
                        event.c(holder.a, flags);
                    }
                    holders.remove(holder);
                }
            }
            localPlayer.F();
            // Only detaches the surface; the texture-backed surface stays with this object.
            localPlayer.z(null);
            localPlayer.s(0, 0);
            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(localPlayer)))
                    .append(" [AndroidXMedia3/1.4.1] [")
                    .append(A.H_2.e).append("] [");
            HashSet registeredModules = x_2.a;
            String modules;
            synchronized (x_2.class) {
                modules = x_2.b;
            }
            A.a_2.q("ExoPlayerImpl", builder.append(modules).append("]").toString());
            // Free the audio track, wake and wifi locks and audio focus.
            localPlayer.F();
            // Below API 21 the player holds its own AudioTrack, which is released here.
            if (A.H_2.a_3 < 21) {
                AudioTrack track = localPlayer.K;
                if (track != null) {
                    track.release();
                    localPlayer.K = null;
                }
            }
            localPlayer.x_3.b(false);
            q0_2 wakeLockManager = localPlayer.z_3;
            wakeLockManager.c = false;
            PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) wakeLockManager.d;
            if (wakeLock != null) {
                wakeLock.release();
            }
            q0_2 wifiLockManager = localPlayer.A_3;
            wifiLockManager.c = false;
            WifiManager.WifiLock wifiLock = (WifiManager.WifiLock) wifiLockManager.d;
            if (wifiLock != null) {
                wifiLock.release();
            }
            E.f_2 audioFocus = localPlayer.y;
            audioFocus.c = null;
            audioFocus.a();
            audioFocus.b(0);
            if (!localPlayer.k.x()) {
                localPlayer.l.e(10, new E.s_2(1));
            }
            localPlayer.l.d();
            localPlayer.i.a.removeCallbacksAndMessages(null);
            U.d_2 bandwidthMeter = localPlayer.t;
            F.h analytics = localPlayer.r;
            CopyOnWriteArrayList bandwidthListeners = (CopyOnWriteArrayList) ((U.g_2) bandwidthMeter).b.i;
            for (U.c_2 bandwidthListener : (CopyOnWriteArrayList<U.c_2>) bandwidthListeners) {
                if (bandwidthListener.b == analytics) {
                    bandwidthListener.c = true;
                    bandwidthListeners.remove(bandwidthListener);
                }
            }
            // Reset the playback info to idle.
            h0_2 playbackInfo = localPlayer.Y;
            if (playbackInfo.p) {
                localPlayer.Y = playbackInfo.a();
            }
            h0_2 idleInfo = localPlayer.Y.g(1);
            localPlayer.Y = idleInfo;
            h0_2 resetInfo = idleInfo.b(idleInfo.b);
            localPlayer.Y = resetInfo;
            resetInfo.q = resetInfo.s;
            localPlayer.Y.r = 0L;
            F.h analyticsCollector = localPlayer.r;
            B_2 analyticsHandler = analyticsCollector.p;
            A.a_2.j(analyticsHandler);
            analyticsHandler.c(new F.d_2(0, analyticsCollector));
            localPlayer.h.a();
            // This releases the player's own surface, not the texture surface held by this object.
            Surface ownedSurface = localPlayer.M;
            if (ownedSurface != null) {
                ownedSurface.release();
                localPlayer.M = null;
            }
            int cueGroupConstant = z.c_2.b;
        }
        // Set even when no player existed, so callers always see null afterwards.
        player = null;
        playbackCallback.c();
    }

    public void cancelCallbacks() {
        handler.removeCallbacks(startRunnable);
        handler.removeCallbacks(retryRunnable);
        handler.removeCallbacks(stallRunnable);
        handler.removeCallbacks(watchdogRunnable);
    }

    @Override
    public void b(int state) {
        PlaybackSource currentSource = source;
        // State 2 is buffering, 3 is ready and 4 is ended, as sendStateEvent names them. Ready
        // clears the reconnecting flag set by retryPlayback.
        if (state == 3) {
            handler.removeCallbacks(stallRunnable);
            reconnecting = false;
        } else if (state == 2) {
            handler.removeCallbacks(stallRunnable);
            if (currentSource != null && currentSource.isLive) {
                // A live stream that stays buffering for 12 s triggers stallRunnable. Each new
                // buffering state restarts the timer.
                handler.postDelayed(stallRunnable, 12_000L);
            }
        } else if (state == 4 && currentSource != null && currentSource.isLive) {
            retryPlayback();
            // retryPlayback already sends the state event.
            return;
        }
        sendStateEvent();
        sendPositionEvent();
    }

    @Override
    public void C(E_2 error) {
        I_2 p = player;
        if (p == null) return;
        PlaybackSource s = source;
        if (s == null) return;
        int code = error.i;
        // Behind the live window: seek to the default position and prepare again.
        if (code == 1002) {
            // This path does not count as a retry attempt.
            p.b(
                    -9223372036854775807L,
                    p.h());
            p.t();
            return;
        }
        // Unrecognised container without a known extension: retry once as HLS.
        if (code == 3003
                && !hlsFallbackTried && forcedMimeType == null
                && inferMimeType(s.url) == null) {
            // The flag is cleared only by load(), so the fallback runs at most once per load.
            hlsFallbackTried = true;
            forcedMimeType = "application/x-mpegURL";
            prepareSource(p, s, startPositionMs);
            return;
        }
        // IO errors (2xxx) are retried for both kinds. Parsing (3xxx), decoder (4xxx), timeout
        // (1003) and unspecified (1000) errors are retried only for live.
        boolean networkError =
                (code >= 2000 && code < 3000)
                        || (s.isLive && code >= 3000 && code < 4000)
                        || (s.isLive && code >= 4000 && code < 5000)
                        || (s.isLive && (code == 1003 || code == 1000));
        // Mirrors the limit in retryPlayback. Once the limit is reached, the real error is
        // reported instead of the null one retryPlayback would send.
        boolean retryable = (s.isLive ? (retryAttempt < 8) : (retryAttempt < 3));
        if (networkError && retryable) {
            retryPlayback();
            return;
        }
        sendErrorEvent(error);
    }

    @Override
    public void A(float volume) {
    }

    @Override
    public void p(F_2 playbackParameters) {
    }

    @Override
    public void D(boolean loading) {
        // Each loading change restarts the 15 s watchdog, and the watchdog is armed only while
        // loading.
        handler.removeCallbacks(watchdogRunnable);
        if (loading) {
            handler.postDelayed(watchdogRunnable, 15_000L);
        }
        playbackCallback.c();
        sendStateEvent();
    }

    @Override
    public void x(E_2 error) {
    }

    @Override
    public void z(int reason, boolean playWhenReady) {
        sendStateEvent();
    }

    @Override
    public void y(int reason, boolean value) {
    }

    @Override
    public void c(w_2 mediaItem, int reason) {
    }

    @Override
    public void r(V_2 tracks) {
        eventSink.send(s_2.S(
                new o1.b_2("event", "tracks"),
                new o1.b_2("audio", collectTracks(tracks, 1)),
                new o1.b_2("subtitles", collectTracks(tracks, 3))));
    }

    @Override
    public void q(z.c_2 cueGroup) {
        List<String> lines = new ArrayList<>();
        for (z.b_2 cue : (Iterable<z.b_2>) cueGroup.a) {
            CharSequence text = cue.a;
            String line = text == null ? null : text.toString();
            if (line != null && !G1.e_2.a0(line)) {
                lines.add(line);
            }
        }
        eventSink.send(s_2.S(
                new o1.b_2("event", "cues"),
                new o1.b_2("lines", lines)));
    }

    @Override
    public void B(int reason, x.I_2 oldPosition, x.I_2 newPosition) {
    }

    @Override
    public void f(z_2 mediaMetadata) {
    }

    @Override
    public void a(int value) {
    }

    @Override
    public void d(x.G_2 value) {
    }

    @Override
    public void e(int value) {
    }

    @Override
    public void k(int first, int second) {
    }

    @Override
    public void m(x.B_2 value) {
    }

    @Override
    public void o(T_2 value) {
    }

    @Override
    public void t(boolean value) {
    }

    @Override
    public void v(boolean value) {
    }

    @Override
    public void w(List cues) {
    }

    @Override
    public void h(x.Y_2 videoSize) {
        // Zero or negative sizes are ignored, so the texture buffer is never resized to nothing.
        if (videoSize.a <= 0 || videoSize.b <= 0) return;
        textureEntry.surfaceTexture().setDefaultBufferSize(videoSize.a, videoSize.b);
        eventSink.send(s_2.S(
                new o1.b_2("event", "videoSize"),
                new o1.b_2("width", videoSize.a),
                new o1.b_2("height", videoSize.b),
                new o1.b_2("pixelRatio", (double) videoSize.d)));
    }

    @Override
    public void u() {
        I_2 localPlayer = player;
        if (localPlayer != null) {
            localPlayer.F();
            x.Y_2 videoSize =
                    localPlayer.W;
            if (videoSize != null) h(videoSize);
        }
        // The video size is re-sent first so the listener has dimensions before firstFrame.
        eventSink.send(s_2.R(new o1.b_2("event", "firstFrame")));
    }

    public void sendPositionEvent() {
        I_2 currentPlayer = player;
        if (currentPlayer == null) return;
        PlaybackSource currentSource = source;
        if (currentSource == null) return;
        currentPlayer.F();
        long buffered = A.H_2.W(currentPlayer.Y.r);
        int state = currentPlayer.n();
        // While buffering, percent is progress toward the 500 ms (live) or 1500 ms (VOD) start
        // threshold from createPlayer, capped at 99. For example, 750 ms buffered on VOD gives 50.
        // Ready or ended gives 100, and other states give 0.
        int percent = state == 2
                ? (int) Math.max(0L, Math.min(99L, (buffered * 100) / (currentSource.isLive ? 500L : 1_500L)))
                : (state == 3 || state == 4 ? 100 : 0);
        currentPlayer.F();
        long duration;
        if (currentPlayer.p()) {
            h0_2 playbackInfo = currentPlayer.Y;
            Q.B_2 periodId = playbackInfo.b;
            Object periodUid = periodId.a;
            N_2 timeline = playbackInfo.a;
            L_2 period = currentPlayer.n;
            timeline.g(periodUid, period);
            duration = A.H_2.W(period.a(periodId.b, periodId.c));
        } else {
            N_2 timeline = currentPlayer.k();
            if (timeline.p()) {
                // This value is sent as a null durationMs.
                duration = -9223372036854775807L;
            } else {
                duration = A.H_2.W(timeline.m(currentPlayer.h(), (M_2) currentPlayer.a, 0L).m);
            }
        }
        eventSink.send(s_2.S(
                new o1.b_2("event", "position"),
                new o1.b_2("positionMs", currentPlayer.i()),
                new o1.b_2("durationMs", duration == -9223372036854775807L ? null : duration),
                new o1.b_2("bufferedMs", buffered),
                new o1.b_2("bufferPercent", percent)));
    }

    public void sendStateEvent() {
        I_2 localPlayer = player;
        String stateName;
        // Error and reconnecting take precedence over the player state. hasFatalError stays set
        // until the next load.
        if (hasFatalError) stateName = "error";
        else if (reconnecting) stateName = "reconnecting";
        else if (localPlayer == null || source == null) stateName = "idle";
        else if (localPlayer.n() == 2) stateName = "buffering";
        else if (localPlayer.n() == 3) stateName = localPlayer.m() ? "playing" : "paused";
        else if (localPlayer.n() == 4) stateName = "ended";
        else stateName = "idle";
        eventSink.send(s_2.S(
                new o1.b_2("event", "state"),
                new o1.b_2("state", stateName),
                new o1.b_2("playWhenReady", localPlayer != null && localPlayer.m()),
                new o1.b_2("attempt", retryAttempt),
                new o1.b_2("isLive", source != null && source.isLive)));
    }

    public void sendErrorEvent(E_2 error) {
        // Stops all pending retries and timers so nothing restarts playback after a fatal error.
        cancelCallbacks();
        reconnecting = false;
        hasFatalError = true;
        C.z_2 httpException =
                error == null ? null
                        : ((Throwable) error.getCause())
                        instanceof C.z_2
                        ? (C.z_2)
                        (Throwable) error.getCause()
                        : null;
        // Set only when the cause is a C.z_2.
        Integer httpStatus = httpException == null ? null : httpException.l;
        String message = null;
        // The message comes from the cause first, then from the error itself, then from a fixed
        // text.
        if (error != null && error.getCause() != null) {
            message = error.getCause().getMessage();
        }
        if (message == null) {
            message = error != null ? error.getMessage() : null;
        }
        if (message == null) {
            message = "The stream ended and could not be resumed";
        }
        eventSink.send(s_2.S(
                new o1.b_2("event", "error"),
                new o1.b_2("code", error == null ? 2000 : error.i),
                new o1.b_2("codeName", errorCodeName(error)),
                new o1.b_2("message", message),
                new o1.b_2("httpStatus", httpStatus),
                new o1.b_2("attempts", retryAttempt)));
        sendStateEvent();
    }

    public static ArrayList collectTracks(V_2 tracks, int type) {
        ArrayList<Object> result = new ArrayList<>();
        int groupIndex = 0;
        for (U_2 group : (Iterable<U_2>) tracks.a) {
            // The index counts every group, including ones skipped for type, so ids line up with
            // the group list selectTrack reads.
            int currentGroupIndex = groupIndex++;
            if (group.b.c != type) continue;
            for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
                x.o_2 format =
                        group.b.d[trackIndex];
                result.add(s_2.S(
                        new o1.b_2("id", currentGroupIndex + ":" + trackIndex),
                        new o1.b_2("language", format.d),
                        new o1.b_2("label", format.b),
                        new o1.b_2("mimeType", format.m),
                        new o1.b_2("codecs", format.j),
                        new o1.b_2("channels", format.A_3 > 0
                                ? format.A_3 : null),
                        new o1.b_2("bitrate", format.i > 0
                                ? format.i : null),
                        new o1.b_2("selected", group.e[trackIndex]),
                        new o1.b_2("supported",
                                group.d[trackIndex] == 4)));
            }
        }
        return result;
    }

    private static String errorCodeName(E_2 error) {
        // Null matches the retries-exhausted case in sendErrorEvent.
        if (error == null) return "ERROR_CODE_STREAM_ENDED";
        int code = error.i;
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
            default:
                // Unlisted codes of 1000000 and above are custom, and lower ones are invalid.
                return (code >= 1000000
                        ? "custom error code" : "invalid error code");
        }
    }
}
