package util;

public final class AspectRatioUtils {
    private AspectRatioUtils() {
    }

    /** Returns ratio limited to min..max. */
    public static float clamp(float ratio, float min, float max) {
        return X1.d_2.k(ratio, min, max);
    }
}
