/*
 * Pairs a player with its event channel so that disposePlayer can release the one and detach the
 * other.
 */
package app.player;

import io.flutter.plugin.common.EventChannel;

public final class PlayerSession {
    public final ExoVideoPlayer player;
    public final EventChannel channel;

    public PlayerSession(ExoVideoPlayer player, EventChannel channel, EventSink sink) {
        this.player = player;
        this.channel = channel;
    }
}
