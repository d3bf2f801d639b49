package com.valsalor.sgcraft.mod.zpm;

/// The tiers of ZPM device: how many ZPMs each holds, and how far it makes their energy go.
public enum ZpmDevice {
    /// One ZPM, its energy given as it is.
    CONSOLE(1),
    /// Three ZPMs working together: each one loaded makes the energy go as far again, three times with all three.
    HUB(3);

    private final int slots;

    ZpmDevice(final int slots) {
        this.slots = slots;
    }

    public int slots() {
        return this.slots;
    }

    /// The energy given for each unit taken from the ZPMs, with `loaded` charged ZPMs in the device; never below 1.
    public double efficiency(final int loaded) {
        // Only a hub multiplies: 0 loaded still gives 1, 2 loaded give 2, and more than its 3
        // slots count as 3. A console gives 1 whatever is loaded.
        return this == HUB ? Math.max(1, Math.min(loaded, this.slots)) : 1.0;
    }
}
