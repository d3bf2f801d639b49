package com.valsalor.sgcraft.mod.gate;

import java.util.Arrays;

import net.minecraft.util.RandomSource;

/// The ripples on a gate's event horizon as players see it: a disc of rings and spokes whose heights spread to their
/// neighbours and die down, stirred now and then by a drop; while the wormhole forms, the kawoosh bulges it out.
public final class GateHorizon {

    public static final int RINGS = 5;
    public static final int SPOKES = 24;
    /// How strongly a cell follows its neighbours, and how much of its motion it keeps each tick.
    private static final float PULL = 0.3F;
    private static final float KEEP = 0.92F;
    /// The chance each tick of a drop stirring the horizon, and how hard it strikes.
    private static final float DROP_CHANCE = 0.2F;
    private static final float DROP = 0.15F;
    /// How far the kawoosh bulges the middle out.
    private static final float SURGE = 1.5F;

    private final float[][] heights = new float[RINGS][SPOKES];
    private final float[][] speeds = new float[RINGS][SPOKES];

    /// Moves the ripples on a tick; `forming` while the kawoosh lasts.
    public void tick(final RandomSource random, final boolean forming) {
        // Heights go into a fresh array so every cell reads the old heights of its neighbours.
        // Writing them in place would let cells done earlier in the loop push the later ones.
        final float[][] next = new float[RINGS][SPOKES];
        for (int ring = 0; ring < RINGS; ring++) {
            for (int spoke = 0; spoke < SPOKES; spoke++) {
                // The innermost ring's inner neighbour is the mean of that ring's own heights, a
                // single middle point that all spokes share.
                final float inner = ring == 0 ? this.middle() : this.heights[ring - 1][spoke];
                // The rim is held by the ring of the gate.
                final float outer = ring == RINGS - 1 ? 0.0F : this.heights[ring + 1][spoke];
                // Spokes wrap around, so spoke 0 lies between spokes 1 and 23.
                final float around = this.heights[ring][(spoke + 1) % SPOKES] + this.heights[ring][(spoke + SPOKES - 1) % SPOKES];
                // This is the mean of the four neighbours less the cell's own height. Neighbours
                // of 0.4, 0, 0.2 and 0.2 around a cell at 0.1 pull it by 0.1.
                final float pull = (inner + outer + around) / 4.0F - this.heights[ring][spoke];
                this.speeds[ring][spoke] = (this.speeds[ring][spoke] + PULL * pull) * KEEP;
                next[ring][spoke] = this.heights[ring][spoke] + this.speeds[ring][spoke];
            }
        }
        for (int ring = 0; ring < RINGS; ring++) {
            System.arraycopy(next[ring], 0, this.heights[ring], 0, SPOKES);
        }
        // The bulge replaces the heights after the step but keeps the speeds. Ring 0 stands at 1.5
        // and ring 4 at 0.3.
        if (forming) {
            for (int ring = 0; ring < RINGS; ring++) {
                Arrays.fill(this.heights[ring], SURGE * (RINGS - ring) / RINGS);
            }
        } else if (random.nextFloat() < DROP_CHANCE) {
            // The drop strikes a speed rather than a height, so the dip shows from the next tick
            // on.
            this.speeds[random.nextInt(RINGS)][random.nextInt(SPOKES)] -= DROP;
        }
    }

    /// How far the horizon stands out of its plane at a ring, counted from the middle, and a spoke.
    public float height(final int ring, final int spoke) {
        // Spokes wrap, so -1 reads spoke 23. Rings don't wrap and must be 0 to 4.
        return this.heights[ring][Math.floorMod(spoke, SPOKES)];
    }

    private float middle() {
        float sum = 0.0F;
        for (final float height : this.heights[0]) {
            sum += height;
        }
        return sum / SPOKES;
    }
}
