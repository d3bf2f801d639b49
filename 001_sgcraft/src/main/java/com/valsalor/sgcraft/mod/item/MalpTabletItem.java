package com.valsalor.sgcraft.mod.item;

import com.valsalor.sgcraft.mod.malp.MalpLinks;
import com.valsalor.sgcraft.mod.malp.MalpMenu;
import com.valsalor.sgcraft.mod.malp.MalpRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/// A MALP tablet: drives and watches the MALPs paired with it, as a console does, within signal range of whoever
/// holds it, paying for its feed out of its own battery. Used, it opens; used sneaking, it opens its battery. It is
/// paired by using it sneaking on a MALP; the server keeps its pairings by the tablet's id, so only those it made
/// count.
public class MalpTabletItem extends Item {

    public MalpTabletItem(final Properties properties) {
        super(properties);
    }

    /// The battery in the tablet; empty with none.
    public static ItemStack battery(final ItemStack tablet) {
        // The stack stored in the component: `drain` changes a copy and sets it back rather than
        // changing this one in place.
        return tablet.getOrDefault(SGDataComponents.BATTERY, ItemStack.EMPTY);
    }

    /// Puts the battery in, in place of any before; empty takes it out.
    public static void setBattery(final ItemStack tablet, final ItemStack battery) {
        // An empty battery takes the component off instead of storing an empty stack, so "no
        // battery" has one form.
        if (battery.isEmpty()) {
            tablet.remove(SGDataComponents.BATTERY);
        } else {
            tablet.set(SGDataComponents.BATTERY, battery);
        }
    }

    /// The gate energy in its battery; 0 with none.
    public static double energy(final ItemStack tablet) {
        final ItemStack battery = battery(tablet);
        return battery.isEmpty() ? 0.0 : BatteryItem.energy(battery);
    }

    /// Draws up to `amount` from its battery, down to empty.
    public static void drain(final ItemStack tablet, final double amount) {
        final ItemStack battery = battery(tablet);
        // Nothing changes with no battery, or for an amount of zero or less.
        if (!battery.isEmpty() && amount > 0.0) {
            final ItemStack drained = battery.copy();
            BatteryItem.setEnergy(drained, energy(tablet) - amount);
            setBattery(tablet, drained);
        }
    }

    /// The MALPs the tablet lists, as written on it.
    public static List<UUID> malps(final ItemStack tablet) {
        return tablet.getOrDefault(SGDataComponents.TABLET_MALPS, List.of());
    }

    /// The MALPs it lists that the server paired with it: those it reaches.
    public static List<UUID> paired(final MinecraftServer server, final ItemStack tablet) {
        final UUID id = tablet.get(SGDataComponents.TABLET_ID);
        // A tablet without an id was never paired, so nothing it lists counts.
        if (id == null) {
            return List.of();
        }
        // Keeps the tablet's order. A MALP listed on the stack but no longer paired under this id,
        // as after the configurator forgets its tablets, is left out.
        final Set<UUID> known = MalpRegistry.get(server).tablet(id);
        return malps(tablet).stream().filter(known::contains).toList();
    }

    /// Pairs the tablet with the MALP, giving it an id first if it has none; a MALP is listed once.
    public static void pair(final MinecraftServer server, final ItemStack tablet, final UUID malp) {
        UUID id = tablet.get(SGDataComponents.TABLET_ID);
        if (id == null) {
            // The id is made at the first pairing and stays with the stack from then on.
            id = UUID.randomUUID();
            tablet.set(SGDataComponents.TABLET_ID, id);
        }
        // The registry is told first; the list is rewritten only when the MALP is new, so pairing
        // twice leaves it as it was.
        MalpRegistry.get(server).pairTablet(id, malp);
        final List<UUID> listed = new ArrayList<>(malps(tablet));
        if (!listed.contains(malp)) {
            listed.add(malp);
            tablet.set(SGDataComponents.TABLET_MALPS, List.copyOf(listed));
        }
    }

    /**
     * Unpairs in the registry when the tablet has an id, and drops the MALP from its list either
     * way.
     */
    public static void unpair(final MinecraftServer server, final ItemStack tablet, final UUID malp) {
        final UUID id = tablet.get(SGDataComponents.TABLET_ID);
        if (id != null) {
            MalpRegistry.get(server).unpairTablet(id, malp);
        }
        final List<UUID> listed = new ArrayList<>(malps(tablet));
        if (listed.remove(malp)) {
            tablet.set(SGDataComponents.TABLET_MALPS, List.copyOf(listed));
        }
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        if (player instanceof final ServerPlayer user) {
            final ItemStack tablet = player.getItemInHand(hand);
            // Sneaking opens the battery's menu; otherwise the tablet's link.
            if (player.isShiftKeyDown()) {
                user.openMenu(new SimpleMenuProvider((id, inventory, opener) -> MalpMenu.forTablet(id, inventory, hand, tablet),
                                                     Component.translatable("item.sgcraft.malp_tablet")));
            } else {
                MalpLinks.openTablet(user, hand);
            }
        }
        // Success on both sides; the client opens nothing itself, the server's menu or link does.
        return InteractionResult.SUCCESS;
    }
}
