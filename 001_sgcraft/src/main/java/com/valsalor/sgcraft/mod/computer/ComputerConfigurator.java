package com.valsalor.sgcraft.mod.computer;

import com.valsalor.sgcraft.mod.block.entity.DialingComputerBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/// Applies the settings a dialing computer's owner sends from its screen.
public final class ComputerConfigurator {

    private ComputerConfigurator() {
    }

    /// Sets whether the computer needs power and whether only its owner may use it, when the player near it owns it
    /// (or it has no owner, or the player is an admin); anyone else changes nothing.
    public static void apply(final ServerPlayer player, final ComputerPayloads.ConfigApply config) {
        final ServerLevel level = player.level();
        // The position comes from the client, so it must be loaded before its block is read; any
        // part of the computer finds it through the main block, and the reach check is measured
        // from that main block.
        if (!level.isLoaded(config.pos())
                || !(level.getBlockEntity(DialingComputers.main(level, config.pos())) instanceof final DialingComputerBlockEntity computer)
                || !DialingComputers.near(player, computer.getBlockPos(), DialingComputers.REACH)) {
            return;
        }
        // Only a player already near the computer gets the not-owner message; anyone farther off
        // gets no answer at all.
        if (!computer.power().isOwner(player)) {
            player.sendSystemMessage(Component.translatable("sgcraft.computer.not_owner"));
            return;
        }
        computer.configure(config.requiresPower(), config.ownerOnly());
    }
}
