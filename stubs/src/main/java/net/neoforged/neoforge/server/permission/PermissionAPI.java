// Stand-in for NeoForge's PermissionAPI (not the real loader): only the members the project calls.
package net.neoforged.neoforge.server.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/** Answers permission checks with each node's default resolver, as NeoForge does with no permission mod. */
public final class PermissionAPI {

    private static final Set<PermissionNode<?>> REGISTERED = ConcurrentHashMap.newKeySet();

    private PermissionAPI() {
    }

    /** Gathers the mods' nodes on the game bus, as the server does when it starts. */
    public static void initializePermissionAPI() {
        REGISTERED.clear();
        REGISTERED.addAll(NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes()).getNodes());
    }

    /** @throws UnregisteredPermissionException when the node wasn't gathered */
    public static <T> T getPermission(final ServerPlayer player, final PermissionNode<T> node,
                                      final PermissionDynamicContext<?>... context) {
        if (!REGISTERED.contains(node)) {
            throw new UnregisteredPermissionException(node);
        }
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
