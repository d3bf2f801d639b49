package com.valsalor.sgcraft.mod.zpm;

import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/// A zero-point module: gate energy in its [SGDataComponents#ENERGY], full when made; it can't be charged again. A
/// tainted one ([SGDataComponents#TAINTED]) sets off an explosion whenever energy is drawn from it in a device.
public final class ZpmItem extends Item {

    public ZpmItem(final Properties properties) {
        super(properties);
    }

    /// The energy a full ZPM holds.
    public static double capacity() {
        // Read from the settings in force at each call, so a changed capacity changes what full
        // means.
        return ZpmSettings.current().capacity();
    }

    /// A full ZPM.
    public static ItemStack full(final boolean tainted) {
        final ItemStack zpm = new ItemStack(SGItems.ZPM);
        zpm.set(SGDataComponents.ENERGY, capacity());
        // An untainted ZPM carries no tainted component at all; it reads false by default.
        if (tainted) {
            zpm.set(SGDataComponents.TAINTED, true);
        }
        return zpm;
    }

    public static boolean is(final ItemStack stack) {
        return stack.is(SGItems.ZPM);
    }

    /// The energy the ZPM holds; one that never gave any is full.
    public static double energy(final ItemStack zpm) {
        // A stack without the energy component counts as full at the current capacity.
        return zpm.getOrDefault(SGDataComponents.ENERGY, capacity());
    }

    static void setEnergy(final ItemStack zpm, final double energy) {
        // Energy never goes below 0.
        zpm.set(SGDataComponents.ENERGY, Math.max(0.0, energy));
    }

    public static boolean tainted(final ItemStack zpm) {
        return zpm.getOrDefault(SGDataComponents.TAINTED, false);
    }
}
