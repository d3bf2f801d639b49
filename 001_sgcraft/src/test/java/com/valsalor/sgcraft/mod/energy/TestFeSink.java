package com.valsalor.sgcraft.mod.energy;

/// A sink for FE tests: the gate energy it holds, up to the most it was made to hold; empty at first.
public final class TestFeSink implements FeSink {

    private final double maxStored;
    private double stored;

    public TestFeSink(final double maxStored) {
        this.maxStored = maxStored;
    }

    @Override
    public double stored() {
        return this.stored;
    }

    @Override
    public void setStored(final double stored) {
        // Taken as given: nothing here keeps it within maxStored.
        this.stored = stored;
    }

    @Override
    public double maxStored() {
        return this.maxStored;
    }
}
