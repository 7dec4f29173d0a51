package X1;

/**
 * Base of the app's executors, with the float clamp that the player code uses.
 */
public abstract class d_2 {

    /**
     * Returns value limited to min..max; for example k(8.0f, 0.25f, 4.0f) gives 4.0.
     */
    public static float k(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }
}
