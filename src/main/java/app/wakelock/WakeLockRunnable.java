/*
 * The wanted state is captured when the runnable is built, so the value applied on the main looper
 * is the one computed when it was posted.
 */
package app.wakelock;

import app.player.VideoPlayerPlugin;

/**
 * Posted to the main looper by updateWakeLock: passes the wanted keep-screen-on state to the
 * plugin's activity callback.
 */
public final class WakeLockRunnable implements Runnable {
    public final VideoPlayerPlugin plugin;
    public final boolean hold;
    public final int kind;

    public WakeLockRunnable(VideoPlayerPlugin plugin, boolean hold, int kind) {
        this.plugin = plugin;
        this.hold = hold;
        this.kind = kind;
    }

    @Override
    public void run() {
        // plugin.callbacks must be a kind 1 callback holding the activity, because setKeepScreenOn
        // casts its target to Activity.
        plugin.callbacks.setKeepScreenOn(hold);
    }
}
