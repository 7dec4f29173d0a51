/*
 * Hosts the Flutter UI and connects it to native video playback and picture-in-picture (PiP).
 * configureFlutterEngine creates the player registry and two method channels, and keeps the PiP
 * channel so that mode changes are pushed back to Dart as "pipChanged". cleanUpFlutterEngine
 * disposes every player and clears the registry. onStop and onStart work as a pair over the
 * registry's sessions: onStop records whether each player was playing, then stops or pauses it,
 * and onStart resumes the marked players and restarts their tickers. PiP is entered through
 * enterPipMode, using either a requested size or the default 16:9 aspect.
 */
package com.fenleto.app;

import androidx.media3.exoplayer.ExoPlayer;

import media.PipParamsFactory;

import compat.PipBuilderHelper;

import kotlin.ranges.RangesKt;

import collections.CollectionUtils;

import app.platform.MethodChannelHandler;

import app.player.ExoVideoPlayer;
import app.player.MediaSource;
import app.player.PlayerSession;
import app.player.VideoPlayerPlugin;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Rational;

import app.wakelock.KeepScreenOnCallback;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class MainActivity extends FlutterActivity {
    public static final int defaultValue = 0;
    public VideoPlayerPlugin playerRegistry;
    public MethodChannel pipChannel;
    /**
     * When true, PiP starts by itself when the user leaves: through the builder's auto-enter flag
     * on API 31 and up, and through onUserLeaveHint below that.
     */
    public boolean autoPipEnabled;
    /**
     * This aspect is used when enterPipMode gets a null size and when entering on user leave.
     */
    public int defaultAspectWidth = 16;
    public int defaultAspectHeight = 9;

    /**
     * Returns false instead of throwing when PiP is unsupported, when no params can be built, or
     * when the system refuses. Width and height fall back to the defaults separately, so (null, 4)
     * with the default fields gives 16x4.
     */
    public final boolean enterPipMode(Number width, Number height) {
        if (!isPipSupported()) {
            return false;
        }
        PictureInPictureParams params = buildPipParams(width != null ? width.intValue() : this.defaultAspectWidth, height != null ? height.intValue() : this.defaultAspectHeight);
        if (params == null) {
            return false;
        }
        // enterPictureInPictureMode throws IllegalStateException when the activity cannot enter
        // PiP at this moment, and that case is reported as false.
        try {
            return enterPictureInPictureMode(params);
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Sizes below 1 count as 1, so a 0x0 request gives a ratio of 1 and a Rational of 1000/1000.
     */
    public final PictureInPictureParams buildPipParams(int w, int h) {
        // PictureInPictureParams exists only from API 26, so older releases get null, which
        // enterPipMode treats as failure.
        if (Build.VERSION.SDK_INT < 26) {
            return null;
        }
        // Keep the ratio within the range accepted for picture-in-picture.
        float ratio = RangesKt.coerceIn((float) (w < 1 ? 1 : w) / (h < 1 ? 1 : h), 0.41841003f, 2.39f);
        // Rounds the ratio up to three decimals, so the lower limit stays within range, e.g. 16x9
        // gives 1.7777778, which becomes 1778/1000.
        Rational rational = new Rational((int) Math.ceil(ratio * 1000.0f), 1000);
        PictureInPictureParams.Builder builder = PipParamsFactory.newBuilder();
        builder.setAspectRatio(rational);
        // Auto-enter takes the value of autoPipEnabled at the time the params are built, so
        // changing the field later has no effect until the params are rebuilt.
        if (Build.VERSION.SDK_INT >= 31) {
            PipBuilderHelper.setAutoEnterEnabled(builder, this.autoPipEnabled);
            PipBuilderHelper.applyApi31Defaults(builder);
        }
        return builder.build();
    }

    public final boolean isPipSupported() {
        return Build.VERSION.SDK_INT >= 26 && getPackageManager().hasSystemFeature("android.software.picture_in_picture");
    }

    @Override
    public final void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        // This is null when the engine was never configured or has already been cleaned up.
        VideoPlayerPlugin videoPlayerPlugin = this.playerRegistry;
        if (videoPlayerPlugin != null) {
            // Detaching the handler first keeps Dart calls from reaching players while they are
            // being disposed.
            videoPlayerPlugin.channel.setMethodCallHandler(null);
            Set<Long> keys = videoPlayerPlugin.players.keySet();
            // Dispose over a copy of the keys so the map can change while iterating.
            Iterator<?> it = CollectionUtils.toList(keys).iterator();
            while (it.hasNext()) {
                videoPlayerPlugin.disposePlayer(((Number) it.next()).longValue());
            }
        }
        // Clearing the registry makes onStart and onStop skip the players of the detached engine.
        this.playerRegistry = null;
        super.cleanUpFlutterEngine(flutterEngine);
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        Context applicationContext = getApplicationContext();
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        FlutterRenderer renderer = flutterEngine.getRenderer();
        // The registry is replaced on each configure, and onStart, onStop and cleanUpFlutterEngine
        // all read it from this field.
        this.playerRegistry = new VideoPlayerPlugin(applicationContext, binaryMessenger, renderer, new KeepScreenOnCallback(1, this));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "fenleto/device").setMethodCallHandler(new MethodChannelHandler(this, 0));
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "fenleto/pip");
        channel.setMethodCallHandler(new MethodChannelHandler(this, 1));
        // The channel is kept so onPictureInPictureModeChanged can notify Dart; the device channel
        // is never referenced again.
        this.pipChannel = channel;
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        MethodChannel channel = this.pipChannel;
        // Before configureFlutterEngine runs the channel is null, so a mode change is not sent.
        if (channel != null) {
            channel.invokeMethod("pipChanged", Boolean.valueOf(isInPictureInPictureMode), null);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        VideoPlayerPlugin videoPlayerPlugin = this.playerRegistry;
        if (videoPlayerPlugin != null) {
            Collection<PlayerSession> sessions = videoPlayerPlugin.players.values();
            for (PlayerSession playerSession : sessions) {
                ExoVideoPlayer exoVideoPlayer = playerSession.player;
                ExoPlayer playerInstance = exoVideoPlayer.player;
                // Sessions whose ExoPlayer instance is null are skipped entirely, tickers
                // included.
                if (playerInstance != null) {
                    MediaSource mediaSource = exoVideoPlayer.source;
                    if (mediaSource != null && exoVideoPlayer.resumeOnStart) {
                        exoVideoPlayer.resumeOnStart = false;
                        // onStop called stop() on live streams, so they are prepared again from
                        // position 0 with the retry count reset before playback resumes.
                        if (mediaSource.isLive) {
                            exoVideoPlayer.retryAttempt = 0;
                            exoVideoPlayer.prepareSource(playerInstance, mediaSource, 0L);
                        }
                        playerInstance.setPlayWhenReady(true);
                    }
                    // onStop stopped every position ticker: each player with a source gets its
                    // ticker back, a paused one too, as play does not start it.
                    if (mediaSource != null) {
                        exoVideoPlayer.handler.post(exoVideoPlayer.startRunnable);
                    }
                }
            }
        }
    }

    @Override
    public final void onStop() {
        VideoPlayerPlugin videoPlayerPlugin = this.playerRegistry;
        if (videoPlayerPlugin != null) {
            Collection<PlayerSession> sessions = videoPlayerPlugin.players.values();
            for (PlayerSession playerSession : sessions) {
                ExoVideoPlayer exoVideoPlayer = playerSession.player;
                ExoPlayer playerInstance = exoVideoPlayer.player;
                if (playerInstance != null) {
                    MediaSource mediaSource = exoVideoPlayer.source;
                    if (mediaSource != null) {
                        // Callbacks are cancelled for every player that has a source, whether it
                        // is playing or not.
                        exoVideoPlayer.cancelCallbacks();
                        // A player paused by the user, or one in a fatal error, is not marked
                        // resumeOnStart, so it stays paused on return.
                        exoVideoPlayer.resumeOnStart = playerInstance.isPlaying() && !exoVideoPlayer.hasFatalError;
                        // A live stream is stopped rather than paused. A non-live source stays
                        // prepared, saves its position in startPositionMs and pauses.
                        if (mediaSource.isLive) {
                            playerInstance.stop();
                        } else {
                            exoVideoPlayer.startPositionMs = playerInstance.getCurrentPosition();
                            playerInstance.setPlayWhenReady(false);
                        }
                    }
                }
            }
        }
        super.onStop();
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // From API 31 the builder's auto-enter flag covers this case, so manual entry happens only
        // on older releases.
        if (this.autoPipEnabled && Build.VERSION.SDK_INT < 31) {
            enterPipMode(Integer.valueOf(this.defaultAspectWidth), Integer.valueOf(this.defaultAspectHeight));
        }
    }
}
