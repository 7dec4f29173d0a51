/*
 * Each call returns a fresh, empty picture-in-picture params builder; nothing is shared between
 * callers.
 */
package media;

import android.app.PictureInPictureParams;

public final class PipParamsFactory {
    private PipParamsFactory() {
    }

    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
