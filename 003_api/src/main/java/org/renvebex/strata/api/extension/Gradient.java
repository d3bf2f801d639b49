package org.renvebex.strata.api.extension;

import java.util.List;

/**
 * A linear multi-stop gradient. A painter can sample it through {@link #colorAt(float)}.
 *
 * <p>Stops are in ascending {@code offset} order, from {@code 0} to {@code 1}; the first and last clamp.
 *
 * @param angleRadians direction of the gradient line, in radians
 * @param stops       two or more color stops in ascending offset order
 */
public record Gradient(float angleRadians, List<Stop> stops) {

    /**
     * Rejects NaN and infinite angles before the stops are checked.
     */
    public Gradient {
        if (!Float.isFinite(angleRadians)) {
            throw new IllegalArgumentException("Gradient angle must be finite: " + angleRadians);
        }
        // The copy makes the record immutable; List.copyOf also throws on a null list or null
        // stops.
        stops = List.copyOf(stops);
        if (stops.size() < 2) {
            throw new IllegalArgumentException("A gradient needs at least two stops: " + stops);
        }
        for (int i = 1; i < stops.size(); i++) {
            // Equal offsets are allowed, which gives a hard color edge (see colorAt's zero-span
            // case).
            if (stops.get(i).offset() < stops.get(i - 1).offset()) {
                throw new IllegalArgumentException("Gradient stops must be in order of offset: " + stops);
            }
        }
    }

    /** A two-stop gradient from {@code fromArgb} at offset 0 to {@code toArgb} at offset 1. */
    public static Gradient of(final float angleRadians, final int fromArgb, final int toArgb) {
        return new Gradient(angleRadians, List.of(
                new Stop(0f, fromArgb),
                new Stop(1f, toArgb)));
    }

    /**
     * The ARGB color at {@code offset} along the gradient line, by linear interpolation between
     * the bracketing stops per channel; offsets outside the stops clamp to the end colors.
     */
    public int colorAt(final float offset) {
        final List<Stop> stops = this.stops;
        final Stop first = stops.get(0);
        // Written as a negated comparison so that a NaN offset also returns the first color.
        if (!(offset > first.offset())) {
            return first.argb();
        }
        for (int i = 1; i < stops.size(); i++) {
            final Stop next = stops.get(i);
            if (offset <= next.offset()) {
                final Stop previous = stops.get(i - 1);
                final float span = next.offset() - previous.offset();
                // A zero span comes from duplicate offsets; it returns the later stop and avoids
                // dividing by zero.
                return span > 0f
                        ? blend(previous.argb(), next.argb(), (offset - previous.offset()) / span)
                        : next.argb();
            }
        }
        // Reached only for offsets past the last stop, so it clamps to the end color.
        return stops.get(stops.size() - 1).argb();
    }

    /** Linear per-channel interpolation between two ARGB colors. */
    public static int blend(final int from, final int to, final float t) {
        if (t <= 0f) {
            return from;
        }
        if (t >= 1f) {
            return to;
        }
        int result = 0;
        // Each of the four 8-bit channels, alpha included, is interpolated on its own. For
        // example, mixing 0x00 and 0xFF at t = 0.5 gives round(127.5) = 128.
        for (int shift = 0; shift < 32; shift += 8) {
            final int a = (from >>> shift) & 0xFF;
            final int b = (to >>> shift) & 0xFF;
            // The result stays within 0 to 255, so OR-ing it in at its shift never spills into a
            // neighboring channel.
            result |= Math.round(a + (b - a) * t) << shift;
        }
        return result;
    }

    /**
     * A color stop.
     *
     * @param offset position along the gradient line, from {@code 0} to {@code 1}
     * @param argb   the color at that position, {@code 0xAARRGGBB}
     */
    public record Stop(float offset, int argb) {
        public Stop {
            // The negated comparison rejects NaN as well as values below 0.
            if (!(offset >= 0f) || offset > 1f) {
                throw new IllegalArgumentException("Gradient stop offset must be from 0 to 1: " + offset);
            }
        }
    }
}
