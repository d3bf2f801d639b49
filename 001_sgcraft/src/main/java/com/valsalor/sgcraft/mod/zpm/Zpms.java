package com.valsalor.sgcraft.mod.zpm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/// The ZPMs of a container taken together: a gate's base, a ZPM device, a city shield.
public final class Zpms {

    private Zpms() {
    }

    /// The ZPMs in the container that hold energy, in slot order; the stacks themselves, so draining them drains the
    /// container.
    public static List<ItemStack> charged(final Container container) {
        final List<ItemStack> charged = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            final ItemStack stack = container.getItem(slot);
            // An uncharged stack reads as full, so only ZPMs at exactly 0 are left out.
            if (ZpmItem.is(stack) && ZpmItem.energy(stack) > 0.0) {
                charged.add(stack);
            }
        }
        return charged;
    }

    /// The energy the ZPMs hold together.
    public static double energy(final List<ItemStack> zpms) {
        double total = 0.0;
        for (final ItemStack zpm : zpms) {
            total += ZpmItem.energy(zpm);
        }
        return total;
    }

    /// Takes `amount` from the ZPMs, emptying each in turn before the next; as much as they hold at most.
    public static void drain(final List<ItemStack> zpms, final double amount) {
        double left = amount;
        for (final ItemStack zpm : zpms) {
            // A zero or negative amount takes nothing; more than the total empties every ZPM and
            // the rest goes unmet.
            if (left <= 0.0) {
                break;
            }
            final double taken = Math.min(left, ZpmItem.energy(zpm));
            ZpmItem.setEnergy(zpm, ZpmItem.energy(zpm) - taken);
            left -= taken;
        }
    }

    /// Shows the players looking at the container in a ZPM screen its ZPMs as they are now.
    public static void showViewers(final @Nullable Level level, final Container zpms) {
        // Nothing happens on the client or without a level.
        if (level instanceof final ServerLevel serverLevel) {
            // Every player in the level is checked; only those whose open ZPM screen shows this
            // very container are updated.
            for (final ServerPlayer player : serverLevel.players()) {
                if (player.containerMenu instanceof final ZpmMenu menu && menu.shows(zpms)) {
                    menu.broadcastChanges();
                }
            }
        }
    }
}
