/*
 * Carries the mod's platform calls over to NeoForge: the config path from FMLPaths, permission
 * checks to PermissionsNeoForge, payloads through PacketDistributor, and FE moves through the
 * blocks' energy capability. insertFe and extractFe share moveFe and differ only in direction.
 */
package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.access.SGPermissions;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/// NeoForge's [Platform]: the game's config folder, NeoForge's permission system through [PermissionsNeoForge],
/// its packet distributor, and blocks' FE handlers. Found as a service when the mod starts.
public final class PlatformNeoForge implements Platform {

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean has(final ServerPlayer player, final SGPermissions.Node node) {
        return PermissionsNeoForge.has(player, node);
    }

    @Override
    public void sendToPlayer(final ServerPlayer player, final CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public long insertFe(final ServerLevel level, final BlockPos pos, final Direction side, final long fe, final boolean simulate) {
        return moveFe(level, pos, side, fe, simulate, true);
    }

    @Override
    public long extractFe(final ServerLevel level, final BlockPos pos, final Direction side, final long fe, final boolean simulate) {
        return moveFe(level, pos, side, fe, simulate, false);
    }

    /// Moves FE into (`in`) or out of the block's FE handler in a transaction of its own, kept unless `simulate`.
    private static long moveFe(final ServerLevel level, final BlockPos pos, final Direction side, final long fe, final boolean simulate,
                               final boolean in) {
        // The handler is looked up for the given side; a block with no energy capability there
        // yields null and nothing moves.
        final EnergyHandler handler = level.getCapability(Capabilities.Energy.BLOCK, pos, side);
        // Zero or negative requests return 0 before any transaction opens.
        if (handler == null || fe <= 0L) {
            return 0L;
        }
        // A root transaction of its own: closing it without commit rolls back what the handler
        // did, which is how a simulated move leaves the block as it was.
        try (Transaction transaction = Transaction.openRoot()) {
            // The handler takes an int, so a request past Integer.MAX_VALUE is capped:
            // 5,000,000,000 FE asks for 2,147,483,647.
            final int amount = (int) Math.min(Integer.MAX_VALUE, fe);
            final int moved = in ? handler.insert(amount, transaction) : handler.extract(amount, transaction);
            if (!simulate) {
                transaction.commit();
            }
            // The amount is returned whether kept or not, so a simulated call reports what a real
            // one would move.
            return moved;
        }
    }
}
