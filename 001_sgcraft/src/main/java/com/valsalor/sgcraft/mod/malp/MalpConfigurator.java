package com.valsalor.sgcraft.mod.malp;

import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.entity.MalpEntity;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/// The configurator's screen for a MALP: anyone may look, but only those who may handle the MALP (its owner, an
/// admin, anyone for one without an owner) change its settings and name, forget its tablets or unpair it from its
/// console, and only within a tool's reach of it.
public final class MalpConfigurator {

    private MalpConfigurator() {
    }

    /// Opens the screen for the MALP, saying whether the player may change anything.
    public static void open(final ServerPlayer player, final MalpEntity malp) {
        // The last flag only tells the client whether to offer editing; every change is checked
        // again on the server in `handled`.
        Platform.get().sendToPlayer(player, new MalpPayloads.ConfigOpen(malp.getUUID(), malp.displayName(), malp.options(),
                                                                        malp.mayHandle(player)));
    }

    /// Applies the screen's changes: the settings, the name when given (trimmed; blank gives the MALP its first name
    /// back), and forgetting every tablet paired with it.
    public static void apply(final ServerPlayer player, final MalpPayloads.ConfigApply apply) {
        // Everything goes through `handled` again, as the payload comes from the client and may
        // name any MALP.
        final MalpEntity malp = handled(player, apply.malp());
        if (malp == null) {
            return;
        }
        malp.setOptions(apply.options());
        // Absent leaves the name as it is. Blank after stripping gives the first name back; longer
        // names are cut to `MalpPayloads.MAX_NAME` characters.
        apply.name().map(String::strip).ifPresent(name -> malp.rename(name.isEmpty() ? null
                : Component.literal(name.length() > MalpPayloads.MAX_NAME ? name.substring(0, MalpPayloads.MAX_NAME) : name)));
        if (apply.forgetTablets()) {
            MalpRegistry.get(player.level().getServer()).forgetTablets(malp.getUUID());
        }
        // Once every change is made, feeds show the new settings and name.
        MalpLinks.syncAll(malp.getUUID());
    }

    /// Unpairs the MALP from its console.
    public static void unpair(final ServerPlayer player, final MalpPayloads.ConfigUnpair unpair) {
        final MalpEntity malp = handled(player, unpair.malp());
        // Nothing happens when the player may not handle it, it is out of reach, or it has no
        // console.
        final GlobalPos console = malp == null ? null : malp.console();
        if (console != null) {
            // Cleared before `unpaired` runs, so the feeds it refreshes already see the MALP as
            // unpaired.
            malp.setConsole(null);
            MalpLinks.unpaired(malp, console);
        }
    }

    /// The MALP with the id, within a tool's reach of the player, if they may handle it.
    private static @Nullable MalpEntity handled(final ServerPlayer player, final UUID id) {
        // Compared squared: a reach of 5 allows a squared distance up to 25.
        final double reach = SGServer.require().config().toolRange();
        // A removed MALP still found by id counts as absent.
        if (player.level().getEntity(id) instanceof final MalpEntity malp && !malp.isRemoved()
                && malp.position().distanceToSqr(player.position()) <= reach * reach) {
            if (malp.mayHandle(player)) {
                return malp;
            }
            // Only a player in reach who may not handle it is told; a missing or distant MALP
            // fails silently.
            player.sendSystemMessage(Component.literal(malp.displayName() + " isn't yours to change"));
        }
        return null;
    }
}
