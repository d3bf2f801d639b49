/*
 * Checks that SGPermissions gives the same answers whether or not NeoForge's permission nodes have
 * been gathered. With PlatformNeoForge installed, a newly placed player holds READ_SETTINGS but
 * neither SETTINGS nor admin. After PermissionsNeoForge::gather is registered and the permission
 * API is initialised, those answers still hold. Opping the player at the GAMEMASTER level then
 * grants SETTINGS and admin, and deop takes admin away again.
 */
package com.valsalor.sgcraft.neoforge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

class PermissionsNeoForgeTest {

    @Test
    void nodesFallBackToTheirDefaultsBeforeAndAfterGathering() {
        // The platform is installed first so that every SGPermissions check below goes through the
        // NeoForge implementation.
        Platform.install(new PlatformNeoForge());
        final MinecraftServer server = new MinecraftServer();
        final ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Sam"));
        server.getPlayerList().placeNewPlayer(player);

        // Not gathered yet: the built-in fallback answers.
        assertTrue(SGPermissions.has(player, SGPermissions.READ_SETTINGS));
        assertFalse(SGPermissions.has(player, SGPermissions.SETTINGS));
        assertFalse(SGPermissions.isAdmin(player));

        // Gathered: NeoForge's default resolver answers with the same fallbacks.
        NeoForge.EVENT_BUS.addListener(PermissionGatherEvent.Nodes.class, PermissionsNeoForge::gather);
        PermissionAPI.initializePermissionAPI();
        assertTrue(SGPermissions.has(player, SGPermissions.READ_SETTINGS));
        assertFalse(SGPermissions.has(player, SGPermissions.SETTINGS));

        server.getPlayerList().op(player.nameAndId(), Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
        assertTrue(SGPermissions.has(player, SGPermissions.SETTINGS));
        assertTrue(SGPermissions.isAdmin(player));
        // Only isAdmin is checked again after deop.
        server.getPlayerList().deop(player.nameAndId());
        assertFalse(SGPermissions.isAdmin(player));
    }
}
