package com.valsalor.sgcraft.mod.gate;

/// The Ori's own gates: supergates of nine chevrons, with no iris or upgrades, that reach only each other. Their
/// dial keeps a fixed rhythm, so the whoosh comes [#WHOOSH] ticks after dialing however many symbols are dialed:
/// a wait for the far gate to fall in with it, each symbol held for its share of the time left, [#GAP] ticks
/// between symbols, and [#CLOSING] for the last chevron.
public final class OriGate {

    public static final int CHEVRONS = 9;
    /// When the wormhole opens, counted from the dial.
    public static final int WHOOSH = 444;
    public static final int GAP = 7;
    public static final int CLOSING = 10;
    /// The wait for a far gate in the same world, and in another.
    public static final int SYNC_NEAR = 10;
    public static final int SYNC_FAR = 30;

    private OriGate() {
    }

    /// How long the symbol at `index` of `symbols` is held, after a sync wait of `sync` ticks: the time left
    /// shared out evenly, the first symbols taking the ticks that don't share out.
    public static int symbolTicks(final int symbols, final int index, final int sync) {
        // The time left after the gaps, the sync, one tick, the closing and one lock tick per
        // symbol. E.g. 9 symbols after 10 ticks: 444 − 56 − 10 − 1 − 10 − 9 = 358, so 39 each with
        // 7 left over.
        final int held = WHOOSH - (symbols - 1) * GAP - sync - 1 - CLOSING - symbols;
        // A negative share means the symbols don't fit before the whoosh, which is refused rather
        // than late.
        if (symbols < 1 || index < 0 || index >= symbols || held < 0) {
            throw new IllegalArgumentException("An Ori dial can't hold symbol " + index + " of " + symbols + " after "
                                               + sync + " ticks");
        }
        // With the example above, symbols 0 to 6 hold 40 ticks and 7 and 8 hold 39.
        return held / symbols + (index < held % symbols ? 1 : 0);
    }

    /// The ticks from the dial at which each symbol locks; the whoosh follows the last by [#CLOSING].
    public static int[] lockTicks(final int symbols, final int sync) {
        final int[] ticks = new int[symbols];
        // Each lock adds its gap (none before the first), its hold and one tick. The last lands at
        // WHOOSH − CLOSING, 434, for any count and sync.
        int now = sync + 1;
        for (int index = 0; index < symbols; index++) {
            now += (index == 0 ? 0 : GAP) + symbolTicks(symbols, index, sync) + 1;
            ticks[index] = now;
        }
        return ticks;
    }
}
