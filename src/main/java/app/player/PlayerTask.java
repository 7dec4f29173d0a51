/*
 * Runnable actions on an ExoVideoPlayer, chosen by kind: 0 reloads the current source, 1 may retry
 * playback, and any other kind resets the retry counter. Kinds 0 and 1 do nothing without an
 * ExoPlayer, and kind 0 also needs a source.
 */
package app.player;

import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerTask implements Runnable {
    public final int kind;
    public final ExoVideoPlayer player;

    public PlayerTask(ExoVideoPlayer player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ExoVideoPlayer player = this.player;
                ExoPlayer exo = player.player;
                if (exo != null) {
                    MediaSource source = player.source;
                    if (source != null) {
                        // stop() returns the player to the idle state before the source is
                        // prepared again.
                        exo.stop();
                        // Live sources pass 0, while others pass player.startPositionMs, so a
                        // player holding 90000 reloads from 90000.
                        player.prepareSource(exo, source, source.isLive ? 0L : player.startPositionMs);
                        return;
                    }
                    return;
                }
                return;
            // Kind 1 retries only if, when it runs, the player is still in state 2 and getPlayWhenReady() is
            // true.
            case 1:
                ExoVideoPlayer player2 = this.player;
                ExoPlayer exo2 = player2.player;
                // 2: buffering state
                if (exo2 != null && exo2.getPlaybackState() == 2 && exo2.getPlayWhenReady()) {
                    player2.retryPlayback();
                    return;
                }
                return;
            default:
                this.player.retryAttempt = 0;
                return;
        }
    }
}
