package org.renvebex.strata.core.layout;

/**
 * The per-child working state of a panel's weight-resolution pass, reused across passes.
 *
 * <p>A pass {@link #reset resets} the state, {@link #set loads} each weighted child's weight and bounds, and queries back the final slot
 * sizes.</p>
 */
final class WeightedShares {
    private float[] weights = new float[0];
    private float[] mins = new float[0];
    private float[] maxes = new float[0];
    private float[] needs = new float[0];
    private float[] sizes = new float[0];
    private boolean[] held = new boolean[0];
    private int count;

    /**
     * Begins a pass over {@code count} children, clearing every prior weight and bound.
     */
    void reset(final int count) {
        // The arrays only grow, so passes over fewer children reuse them and allocate nothing.
        if (this.weights.length < count) {
            this.weights = new float[count];
            this.mins = new float[count];
            this.maxes = new float[count];
            this.needs = new float[count];
            this.sizes = new float[count];
            this.held = new boolean[count];
        }

        this.count = count;
        for (var i = 0; i < count; i++) {
            this.weights[i] = 0.0f;
            this.mins[i] = 0.0f;
            // An infinite cap is the default, meaning no upper bound.
            this.maxes[i] = Float.POSITIVE_INFINITY;
            this.needs[i] = 0.0f;
            this.sizes[i] = 0.0f;
        }
    }

    /**
     * Reports a child's weight and its main-size bounds.
     */
    void set(final int index, final float weight, final float min, final float max) {
        this.weights[index] = weight;
        this.mins[index] = min;
        this.maxes[index] = max;
    }

    /**
     * Reports a child's measured size along the stacking axis, which {@link #fit} must make room for.
     */
    void need(final int index, final float need) {
        this.needs[index] = need;
    }

    /**
     * Returns a child's size after the last {@link #resolve} or {@link #fit}.
     */
    float size(final int index) {
        return this.sizes[index];
    }

    /**
     * Divides {@code length} by the weights of the children that can still take it. Children clamped to their bounds are held at that
     * size, and the remainder is divided again among the rest, until no child is clamped.
     */
    void resolve(final float length) {
        for (var i = 0; i < this.count; i++) {
            // Children with no weight are held from the start and keep size 0.
            this.held[i] = this.weights[i] <= 0.0f;
            this.sizes[i] = 0.0f;
        }

        while (true) {
            // Free space is recomputed each round as the full length minus what held children
            // already took.
            var free = length;
            var total = 0.0f;
            for (var i = 0; i < this.count; i++) {
                if (this.weights[i] <= 0.0f) {
                    continue;
                }

                if (this.held[i]) {
                    free = free - this.sizes[i];
                } else {
                    total += this.weights[i];
                }
            }

            // Every weighted child is held, so nothing is left to share.
            if (total <= 0.0f) {
                return;
            }

            // Negative free space is treated as 0, so the remaining children drop to their floors.
            final var unit = Math.max(0.0f, free) / total;
            var violation = 0.0f;
            for (var i = 0; i < this.count; i++) {
                if (this.held[i]) {
                    continue;
                }

                // Example: length 100, weights 1 and 1, first cap 20: the unit is 50, the first is
                // cut to 20 (violation -30) and held, then the second gets the remaining 80.
                final var target = unit * this.weights[i];
                this.sizes[i] = this.clamp(i, target);
                violation += this.sizes[i] - target;
            }

            // An exact zero means no child was clamped. Otherwise at least one child is held
            // below, so the loop runs at most count rounds.
            if (violation == 0.0f) {
                return;
            }

            // Hold the children clamped in the direction of the overall violation:
            // those raised to their floor when it is positive, those cut to their cap otherwise.
            for (var i = 0; i < this.count; i++) {
                if (this.held[i]) {
                    continue;
                }

                final var target = unit * this.weights[i];
                this.held[i] = violation > 0.0f ? this.sizes[i] > target : this.sizes[i] < target;
            }
        }
    }

    /**
     * Sizes every weighted child by the smallest common unit per weight that covers each child's reported need, clamped to its bounds,
     * and returns the total length of those sizes.
     */
    float fit() {
        // The unit is the largest need per weight, so every child's need is covered at its weight.
        var unit = 0.0f;
        for (var i = 0; i < this.count; i++) {
            if (this.weights[i] > 0.0f) {
                unit = Math.max(unit, this.needs[i] / this.weights[i]);
            }
        }

        var length = 0.0f;
        for (var i = 0; i < this.count; i++) {
            // Clamping may take a child below its need when the cap is small, or above it at the
            // floor.
            this.sizes[i] = this.weights[i] > 0.0f ? this.clamp(i, unit * this.weights[i]) : 0.0f;
            length = length + this.sizes[i];
        }
        return length;
    }

    private float clamp(final int index, final float size) {
        return Math.max(this.mins[index], Math.min(this.maxes[index], size));
    }
}
