package com.valsalor.sgcraft.mod.generator;

import com.valsalor.sgcraft.mod.item.SGItems;

import net.minecraft.world.item.Item;

/// The marks of the naquadah generator: the fuel each burns, the gate energy it makes a tick while running, and the
/// most it stores. Each piece of fuel gives the server's energy per naquadah, made a tick's worth at a time.
public enum GeneratorMark {
    /// Burns raw naquadah.
    ONE(4, 50_000),
    /// Burns naquadah ingots, four times as fast, and stores more.
    TWO(16, 200_000);

    /**
     * Gate energy a tick; the generator never makes more than this in one tick.
     */
    private final int output;
    private final int capacity;

    GeneratorMark(final int output, final int capacity) {
        this.output = output;
        this.capacity = capacity;
    }

    /// Gate energy made a tick while running.
    public int output() {
        return this.output;
    }

    /// The most gate energy it stores.
    public int capacity() {
        return this.capacity;
    }

    /// What it burns.
    public Item fuel() {
        // Any mark other than ONE burns ingots, so a new mark added here burns ingots unless this
        // line changes.
        return this == ONE ? SGItems.NAQUADAH : SGItems.NAQUADAH_INGOT;
    }
}
