package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.access.SGPermissions;

import java.nio.file.Path;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

/// NeoForge's [Platform]: the game's config folder, NeoForge's permission system through [PermissionsNeoForge],
/// and its packet distributor. Found as a service when the mod starts.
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
}
