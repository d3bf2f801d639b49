package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.access.SGPermissions;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/// Who may break a gate's blocks. An invulnerable gate yields to players in creative mode alone; otherwise
/// operators break any gate. For other players a gate's own breakable value decides; without one, a structure's
/// gate breaks when the server lets such gates break, an owned gate for its owner when the server lets owners
/// break theirs, and a gate no one owns for anyone.
public final class GateProtection {

    private GateProtection() {
    }

    /// Whether the player may break the block at `pos`; blocks that are no gate's are left to the game.
    public static boolean mayBreak(final ServerPlayer player, final ServerLevel level, final BlockPos pos) {
        // With no server running there are no gates, so every block is left to the game.
        final Optional<SGServer> server = SGServer.current();
        final Optional<SGStargate> gate = server.flatMap(running -> running.stargates().partAt(GlobalPos.of(level.dimension(), pos)));
        if (gate.isEmpty()) {
            return true;
        }
        return mayBreak(gate.get(), player, server.get().config());
    }

    private static boolean mayBreak(final SGStargate gate, final ServerPlayer player, final SGConfig config) {
        // This comes before the operator check, so an invulnerable gate holds even against
        // operators who aren't in creative mode.
        if (gate.get(GateProperties.INVULNERABLE).orElse(false) && !player.isCreative()) {
            return false;
        }
        if (SGPermissions.isAdmin(player)) {
            return true;
        }
        // A gate's own value, true or false, overrides both the structure rule and the owner rule.
        final Optional<Boolean> breakable = gate.get(GateProperties.BREAKABLE);
        if (breakable.isPresent()) {
            return breakable.get();
        }
        if (gate.get(GateProperties.GENERATED).orElse(false)) {
            return config.generatedGatesBreakable();
        }
        // An owned gate breaks only for its owner, and only when the config lets owners break; an
        // unowned gate breaks for anyone.
        return gate.owner().map(owner -> owner.equals(player.getUUID()) && config.ownersBreakGates()).orElse(true);
    }
}
