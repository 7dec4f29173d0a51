package app.player;

/**
 * Pairs one player with the event channel that carries its events to Flutter.
 */
public final class PlayerSession {
    public final ExoVideoPlayer player;
    public final D.b_2 channel;

    public PlayerSession(ExoVideoPlayer player, D.b_2 channel, EventSink sink) {
        this.player = player;
        this.channel = channel;
    }
}
