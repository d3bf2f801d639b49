package com.valsalor.sgcraft.mod.item;

import com.valsalor.sgcraft.mod.energy.FeRate;
import com.valsalor.sgcraft.mod.malp.MalpSettings;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/// A battery: gate energy carried in its [SGDataComponents#ENERGY], up to [#capacity()]; MALPs and their tablets run
/// on it. Power units and chargers fill it, and cables move FE in and out: FE coming in buys gate energy at
/// [FeRate#perGeIn()], and gate energy going out gives FE at [FeRate#perGeOut()].
public final class BatteryItem extends Item {

    public BatteryItem(final Properties properties) {
        super(properties);
    }

    /// The most gate energy a battery holds.
    public static double capacity() {
        // Read on every call, so the settings now in force cap every battery. A battery holding
        // more than a lowered cap keeps it until setEnergy clamps it.
        return MalpSettings.current().batteryCapacity();
    }

    /// The gate energy the battery holds; 0 for a new one.
    public static double energy(final ItemStack battery) {
        return battery.getOrDefault(SGDataComponents.ENERGY, 0.0);
    }

    /// The gate energy held by a battery with these components.
    public static double energy(final DataComponentMap components) {
        return components.getOrDefault(SGDataComponents.ENERGY, 0.0);
    }

    /// Sets what the battery holds, kept between empty and full.
    public static void setEnergy(final ItemStack battery, final double energy) {
        battery.set(SGDataComponents.ENERGY, Math.clamp(energy, 0.0, capacity()));
    }

    /// Gives the battery up to `amount` and returns how much it took, as far as there is room.
    public static double charge(final ItemStack battery, final double amount) {
        // Never negative, so a negative amount never drains the battery.
        final double taken = Math.max(0.0, Math.min(amount, capacity() - energy(battery)));
        if (taken > 0.0) {
            setEnergy(battery, energy(battery) + taken);
        }
        return taken;
    }

    /// What a battery with these components holds, in FE.
    public static int fe(final DataComponentMap components) {
        // Capped at Integer.MAX_VALUE so a large store does not overflow the int.
        return (int) Math.min(Integer.MAX_VALUE, toFe(energy(components)));
    }

    /// The most a battery holds, in FE.
    public static int feCapacity() {
        return (int) Math.min(Integer.MAX_VALUE, toFe(capacity()));
    }

    /// How much of `fe` FE can move into (`in`) or out of a battery holding `stored` gate energy.
    public static long feMovable(final double stored, final int fe, final boolean in) {
        // Going in, the room is the space left in FE at the incoming rate; going out, it is what
        // is stored at the outgoing rate.
        final long room = in ? toFe(capacity() - stored) : (long) Math.floor(Math.max(0.0, stored) * FeRate.perGeOut() + 1.0E-6);
        return Math.max(0L, Math.min(fe, room));
    }

    /// The gate energy a battery holding `stored` holds after `fe` FE moved into (`in`) or out of it.
    public static double afterFe(final double stored, final long fe, final boolean in) {
        // Kept between empty and full whichever way the FE moves.
        return in ? Math.min(capacity(), stored + FeRate.toGeIn(fe)) : Math.max(0.0, stored - fe / FeRate.perGeOut());
    }

    /// Whole FE worth `ge` gate energy coming in, allowing for the rounding of the rates.
    private static long toFe(final double ge) {
        // The small addition lets a product that the rates' rounding left just under a whole
        // number, such as 9.9999999, count as 10.
        return (long) Math.floor(Math.max(0.0, ge) * FeRate.perGeIn() + 1.0E-6);
    }
}
