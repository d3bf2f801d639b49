// Stand-in for Minecraft's Mth (not the real game): only the members the project calls.
package net.minecraft.util;

/** Small sums the game does often. */
public final class Mth {

    private Mth() {
    }

    public static float clamp(final float value, final float min, final float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(final double value, final double min, final double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** The angle as from -180 up to 180 degrees. */
    public static float wrapDegrees(final float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    public static double wrapDegrees(final double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    public static int ceil(final double value) {
        return (int) Math.ceil(value);
    }

    public static int floor(final double value) {
        return (int) Math.floor(value);
    }

    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    public static float lerp(final float delta, final float from, final float to) {
        return from + delta * (to - from);
    }
}
