package util;

import kotlin.ranges.RangesKt;

public final class AspectRatioUtils {
    private AspectRatioUtils() {
    }

    /** Returns ratio limited to min..max. */
    public static float clamp(float ratio, float min, float max) {
        return RangesKt.coerceIn(ratio, min, max);
    }
}
