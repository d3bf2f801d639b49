package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.address.Symbol;

/// How a kind of gate shows a dial, and how long bringing each symbol to its top takes on a standard dial.
public enum DialStyle {
    /// The inner ring turns each symbol's glyph to the top chevron; its 39 glyphs sit in their own order, `@` at
    /// the top.
    MILKY_WAY,
    /// Lights run round the ring to each symbol, which sit in their own order.
    PEGASUS,
    /// The whole gate turns to bring each symbol's arch to its top; the arches sit to either side of `@` in turn.
    UNIVERSE,
    /// Ori gates lock their symbols in a fixed time, whatever the symbols; see [OriGate].
    ORI;

    /// How far a ring turns in a tick at its usual speed.
    public static final double DEGREES_PER_TICK = 4.0;
    /**
     * The degrees between neighbouring symbols on a ring.
     */
    private static final double STEP = 360.0 / Symbol.COUNT;
    /// Neighbouring symbols sit this many glyphs apart on the Milky Way ring, and [#GLYPH_INVERSE] undoes it.
    private static final int GLYPH_STRIDE = 16;
    /**
     * 16 × 22 = 352, one more than 9 × 39, so the two undo each other modulo the 39 glyphs. A new
     * stride needs a new inverse.
     */
    private static final int GLYPH_INVERSE = 22;

    /// The glyph the symbol has on the Milky Way ring, 0 to 38, `@` being 0.
    public static int milkyWayGlyph(final Symbol symbol) {
        return symbol.index() * GLYPH_STRIDE % Symbol.COUNT;
    }

    /// The symbol of a Milky Way glyph.
    public static Symbol milkyWaySymbol(final int glyph) {
        // floorMod lets glyphs out of range wrap first, so -1 reads as glyph 38.
        return new Symbol(Math.floorMod(glyph, Symbol.COUNT) * GLYPH_INVERSE % Symbol.COUNT);
    }

    /// Where the arch of the symbol with `index` sits on a Universe gate, in degrees from the top: `@` at 0, the
    /// others a step further out each, to the right and left in turn.
    public static double universeOffset(final int index) {
        final int steps = (index + 1) / 2;
        // Index 1 sits one step right, 2 one step left, 3 two steps right.
        return index % 2 == 1 ? steps * STEP : -steps * STEP;
    }

    /// Where the symbol sits on this style's ring, in degrees from the top.
    public double position(final Symbol symbol) {
        return switch (this) {
            case MILKY_WAY -> milkyWayGlyph(symbol) * STEP;
            case PEGASUS, ORI -> symbol.index() * STEP;
            case UNIVERSE -> universeOffset(symbol.index());
        };
    }

    /// The ticks it takes to bring a ring from `from` degrees to `to`, the shorter way round, turning at `speed`
    /// times its usual speed; at least one.
    public static int turnTicks(final double from, final double to, final double speed) {
        // IEEEremainder brings the difference into [-180, 180], so the turn goes the short way:
        // 350 to 10 is 20 degrees, 5 ticks at speed 1.
        final double distance = Math.abs(Math.IEEEremainder(to - from, 360.0));
        // The small epsilon keeps an exact whole number of ticks from rounding up by one through
        // float error; a turn of zero still takes one tick.
        return Math.max(1, (int) Math.ceil(distance / (DEGREES_PER_TICK * speed) - 1.0E-9));
    }
}
