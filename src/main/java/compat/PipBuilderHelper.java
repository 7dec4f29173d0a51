/*
 * Both helpers change the given builder in place and return nothing, so the caller keeps building
 * with the same object.
 */
package compat;

import android.app.PictureInPictureParams;

/**
 * Builder calls that need API 31.
 */
public final class PipBuilderHelper {
    private PipBuilderHelper() {
    }

    public static void setAutoEnterEnabled(PictureInPictureParams.Builder builder, boolean enabled) {
        builder.setAutoEnterEnabled(enabled);
    }

    /** Video content: seamless resizing is meant for non-video content, so it is turned off. */
    public static void applyApi31Defaults(PictureInPictureParams.Builder builder) {
        builder.setSeamlessResizeEnabled(false);
    }
}
