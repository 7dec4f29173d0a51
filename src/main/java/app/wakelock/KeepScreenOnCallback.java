/*
 * One class serves two roles chosen by kind, and each method casts target to the type its role
 * needs: setKeepScreenOn casts to Activity, updateWakeLock to VideoPlayerPlugin. A caller must
 * therefore use only the method that matches the kind it built.
 */
package app.wakelock;

import android.app.Activity;
import android.view.WindowManager;

import app.player.VideoPlayerPlugin;

/**
 * Kind 1 holds the activity and switches its keep-screen-on flag; kind 2 holds the plugin and lets
 * a player ask it to re-evaluate that flag.
 */
public final class KeepScreenOnCallback {
    public final int kind;
    public final Object target;

    public KeepScreenOnCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** Kind 2: the plugin checks whether any player still plays. */
    public final void updateWakeLock() {
        ((VideoPlayerPlugin) target).updateWakeLock();
    }

    /** Kind 1: sets or clears FLAG_KEEP_SCREEN_ON on the activity's window. */
    public final void setKeepScreenOn(boolean keepOn) {
        Activity activity = (Activity) target;
        if (keepOn) {
            // Adding a flag that is already set, or clearing one that is not, leaves the window
            // unchanged, so repeated calls with the same value change nothing.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
