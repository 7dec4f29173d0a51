package S1;

import app.player.ExoVideoPlayer;

/**
 * Kind 2 is a player's position ticker: while the player exists it sends a position event and posts
 * itself again on the player's handler.
 */
public final class d_2 implements Runnable {
    /** Time between two position events. */
    public static final long INTERVAL_MS = 500L;

    public final int kind;
    public final Object target;

    public d_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        ExoVideoPlayer player = (ExoVideoPlayer) target;
        if (player.player == null) {
            return;
        }
        player.sendPositionEvent();
        player.handler.postDelayed(this, INTERVAL_MS);
    }
}
