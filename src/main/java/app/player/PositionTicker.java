/*
 * A runnable that reposts itself on the player's handler until the player drops its inner player.
 */
package app.player;

/**
 * Kind 2 is a player's position ticker: while the player exists it sends a position event and posts
 * itself again on the player's handler.
 */
public final class PositionTicker implements Runnable {
    /** Time between two position events. */
    public static final long INTERVAL_MS = 500L;

    public final int kind;
    public final Object target;

    public PositionTicker(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // run casts target to ExoVideoPlayer whatever kind holds, so target must be that player.
        ExoVideoPlayer player = (ExoVideoPlayer) target;
        // Once player is null, the chain ends with no event and no repost, so a released player
        // stops ticking within one interval.
        if (player.player == null) {
            return;
        }
        player.sendPositionEvent();
        // Reposts this same instance, so removing this runnable's callbacks from the handler stops
        // the chain.
        player.handler.postDelayed(this, INTERVAL_MS);
    }
}
