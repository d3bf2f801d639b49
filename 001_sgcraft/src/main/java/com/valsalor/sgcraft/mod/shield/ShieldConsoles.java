package com.valsalor.sgcraft.mod.shield;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.Iris;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.api.gate.Stargate;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/// Shield consoles: each works the shield of the nearest gate fitted with one, within the gate's DHD range.
public final class ShieldConsoles {

    private ShieldConsoles() {
    }

    /// The shielded gate nearest the console in the player's world, no further from it than the gate's DHD range.
    public static Optional<Stargate> gateFor(final ServerPlayer player, final BlockPos console) {
        final Vec3 at = Vec3.atCenterOf(console);
        // A gate with no DHD range counts as range 0, which leaves it out. Distance is measured
        // between block centres, and the nearest gate that qualifies wins.
        return SGCraftApi.get().stargates().in(player.level().dimension()).stream()
                .filter(gate -> gate.exists() && gate.get(GateProperties.IRIS).map(IrisTypes.SHIELD::equals).orElse(false))
                .filter(gate -> distance(gate, at) <= gate.get(GateProperties.DHD_RANGE).orElse(0.0))
                .min(Comparator.comparingDouble(gate -> distance(gate, at)));
    }

    /// Raises the gate's shield when it is down or falling, else lowers it; the player hears what came of it.
    public static void toggle(final ServerPlayer player, final BlockPos console) {
        final Optional<Iris> shield = gateFor(player, console).flatMap(Stargate::iris);
        if (shield.isEmpty()) {
            player.sendSystemMessage(Component.literal("No shielded gate is in reach"));
            return;
        }
        // A closed iris is a raised shield. OPEN or OPENING means the shield is down, so the press
        // closes the iris; in any other state it opens it.
        final boolean raising = shield.get().state() == IrisState.OPEN || shield.get().state() == IrisState.OPENING;
        final ActionResult result = raising ? shield.get().close(Cause.of(player)) : shield.get().open(Cause.of(player));
        // A switch over the enum with no default, so adding an ActionResult constant fails to
        // compile until it gets a message.
        player.sendSystemMessage(Component.literal(switch (result) {
            case DONE -> raising ? "The shield is rising" : "The shield is falling";
            case NO_CHANGE -> raising ? "The shield is up" : "The shield is down";
            case DENIED -> "You may not work this gate's shield";
            case NOT_POSSIBLE -> "The gate hasn't the energy for its shield";
            case CANCELED -> "The shield didn't move";
        }));
    }

    private static double distance(final Stargate gate, final Vec3 from) {
        return Vec3.atCenterOf(gate.position().pos()).distanceTo(from);
    }
}
