package com.valsalor.sgcraft.mod.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/// A jumper's generator and what runs on it: the drive, the shield and the cloak. The shield and the cloak run one
/// at a time and only with the drive on; each drains the generator every tick, and what it can't pay for goes down.
/// The shield stops blows for energy; a blow the generator can't pay for in full knocks it down, and it stays down
/// for a while.
final class JumperPower {

    static final Codec<JumperPower> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.DOUBLE.fieldOf("energy").forGetter(JumperPower::energy),
            Codec.BOOL.fieldOf("powered").forGetter(JumperPower::powered),
            Codec.BOOL.fieldOf("shield").forGetter(JumperPower::shieldUp),
            Codec.BOOL.fieldOf("cloak").forGetter(JumperPower::cloaked),
            Codec.LONG.fieldOf("knockdown").forGetter(JumperPower::knockdown)
    ).apply(instance, JumperPower::new));

    private double energy;
    private boolean powered;
    private boolean shield;
    private boolean cloak;
    private long knockdown;

    JumperPower(final double energy, final boolean powered, final boolean shield, final boolean cloak, final long knockdown) {
        this.energy = energy;
        this.powered = powered;
        // Saved state is normalised here. The shield needs the drive, and the cloak needs the
        // drive and no shield, so a save with both up keeps the shield. Energy isn't clamped here,
        // since that needs the settings.
        this.shield = shield && powered;
        this.cloak = cloak && powered && !this.shield;
        this.knockdown = knockdown;
    }

    /// A generator holding `energy`, with everything off.
    JumperPower(final double energy) {
        this(energy, false, false, false, 0L);
    }

    double energy() {
        return this.energy;
    }

    boolean powered() {
        return this.powered;
    }

    boolean shieldUp() {
        return this.shield;
    }

    boolean cloaked() {
        return this.cloak;
    }

    /// The ticks a knocked down shield stays down.
    long knockdown() {
        return this.knockdown;
    }

    /// Puts the generator at `energy`, kept between empty and full.
    void setEnergy(final double energy, final JumperSettings settings) {
        // The settings codec keeps the capacity positive, so the clamp range is never empty.
        this.energy = Math.clamp(energy, 0.0, settings.generatorCapacity());
    }

    /// Adds up to `amount`, as far as the generator holds, and returns how much went in.
    double fill(final double amount, final JumperSettings settings) {
        final double before = this.energy;
        this.setEnergy(before + amount, settings);
        // Returns what actually went in. At 99,990 of 100,000, fill(50) returns 10. A negative
        // amount returns a negative result.
        return this.energy - before;
    }

    /// Takes `amount` if the generator holds it.
    boolean spend(final double amount) {
        // All or nothing: when the generator is short, nothing is taken.
        if (this.energy < amount) {
            return false;
        }
        this.energy -= amount;
        return true;
    }

    /// Switching the drive off drops the shield and the cloak.
    void setPowered(final boolean powered) {
        this.powered = powered;
        if (!powered) {
            this.shield = false;
            this.cloak = false;
        }
    }

    /// Raises or lowers the shield; raising drops the cloak. Returns why it won't rise, or null.
    @Nullable Component setShield(final boolean up) {
        if (up) {
            final Component refusal = this.refusal();
            if (refusal != null) {
                return refusal;
            }
            // A knockdown stops only the shield; the cloak can still come on.
            if (this.knockdown > 0L) {
                // Ticks rounded up to whole seconds: 200 ticks give 10 s, 21 give 2 s. The drive
                // and energy refusals are reported first.
                return Component.literal("The shield was knocked down; it rises again in " + (this.knockdown + 19L) / 20L + " s");
            }
            this.cloak = false;
        }
        this.shield = up;
        return null;
    }

    /// Puts the cloak on or off; putting it on lowers the shield. Returns why it won't come on, or null.
    @Nullable Component setCloak(final boolean on) {
        if (on) {
            final Component refusal = this.refusal();
            if (refusal != null) {
                return refusal;
            }
            this.shield = false;
        }
        this.cloak = on;
        return null;
    }

    void clearKnockdown() {
        this.knockdown = 0L;
    }

    /// One tick: the knockdown wears off, and the shield and the cloak take their drain; if the generator can't give
    /// it, both go down.
    void tick(final JumperSettings settings) {
        if (this.knockdown > 0L) {
            this.knockdown--;
        }
        final double drain = (this.shield ? settings.shieldDrain() : 0.0) + (this.cloak ? settings.cloakDrain() : 0.0);
        // With 3 energy left and a drain of 5, the 3 is lost and both go down at once.
        if (drain > 0.0 && !this.spend(drain)) {
            this.energy = 0.0;
            this.shield = false;
            this.cloak = false;
        }
    }

    /// A blow of `amount` against the jumper: the shield, if up, stops it for [JumperSettings#hitCost] a point.
    /// When the generator can't pay for the whole blow, the shield stops what the generator pays for, goes down and
    /// stays down for [JumperSettings#knockdownTicks]. Returns the part of the blow that reaches the hull.
    float absorb(final float amount, final JumperSettings settings) {
        // A negative blow counts as 0, and with the shield down the whole blow reaches the hull.
        if (!this.shield || amount <= 0.0F) {
            return Math.max(amount, 0.0F);
        }
        if (this.spend(amount * settings.hitCost())) {
            return 0.0F;
        }
        // With hitCost 100 and 500 energy, a blow of 8 would need 800. The shield stops 5, 3
        // reaches the hull, and it stays down for knockdownTicks. hitCost is positive by its
        // codec, so this never divides by zero.
        final double stopped = this.energy / settings.hitCost();
        this.energy = 0.0;
        this.shield = false;
        this.knockdown = settings.knockdownTicks();
        return (float) Math.max(0.0, amount - stopped);
    }

    private @Nullable Component refusal() {
        if (!this.powered) {
            return Component.literal("The jumper's drive is off");
        }
        return this.energy <= 0.0 ? Component.literal("The jumper's generator is empty") : null;
    }
}
