/*
 * Registers one boolean NeoForge permission node per SGPermissions node when the gather event
 * fires, then answers checks against those registered nodes. The nodes are kept in a concurrent
 * map keyed by node name: gather fills it and has reads it. When a check arrives before
 * registration, or the API reports the node as unregistered, the shared SGPermissions fallback
 * decides for the player instead.
 */
package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.access.SGPermissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/// Bridges [SGPermissions] to NeoForge's permission system. One [PermissionNode] per named node,
/// registered under the `sgcraft` namespace. Unset nodes fall back to [SGPermissions#fallback]; without
/// a player, only nodes whose [SGPermissions.Default] is everyone are granted.
final class PermissionsNeoForge {

    private static final Map<String, PermissionNode<Boolean>> NODES = new ConcurrentHashMap<>();

    private PermissionsNeoForge() {
    }

    static void gather(final PermissionGatherEvent.Nodes event) {
        for (final SGPermissions.Node node : SGPermissions.all()) {
            final PermissionNode<Boolean> permission = new PermissionNode<>("sgcraft", node.path(), PermissionTypes.BOOLEAN,
                                                                            (player, uuid, context) -> player != null ? SGPermissions.fallback(player, node) : node.fallback() == SGPermissions.Default.EVERYONE);
            permission.setInformation(Component.literal(node.name()), Component.literal(node.description()));
            // Entries are keyed by node name, so a repeated gather replaces the earlier entry for
            // the same node rather than keeping both.
            NODES.put(node.name(), permission);
            event.addNodes(permission);
        }
    }

    static boolean has(final ServerPlayer player, final SGPermissions.Node node) {
        final PermissionNode<Boolean> permission = NODES.get(node.name());
        // No entry means gather has not registered this node, so the shared fallback rule decides.
        if (permission == null) {
            return SGPermissions.fallback(player, node);
        }

        try {
            return PermissionAPI.getPermission(player, permission);
        } catch (final UnregisteredPermissionException ignored) {
            return SGPermissions.fallback(player, node);
        }
    }
}
