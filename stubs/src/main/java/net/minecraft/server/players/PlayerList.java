// Stand-in for Minecraft's PlayerList (not the real game): only the members the project calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;

import org.jspecify.annotations.Nullable;

/** The players on the server and its op list. */
public class PlayerList {

    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Kept only in memory; the real op list is saved to ops.json.
     */
    private final Map<UUID, LevelBasedPermissionSet> ops = new HashMap<>();

    /** Puts a player on the server and into their world, with the level the op list gives them. */
    public void placeNewPlayer(final ServerPlayer player) {
        this.players.add(player);
        player.level().addFreshEntity(player);
        player.setPermissions(this.permissionsOf(player.getUUID()));
    }

    public void remove(final ServerPlayer player) {
        this.players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(this.players);
    }

    /** Puts the player on the op list at {@code level} (gamemaster when empty). */
    public void op(final NameAndId player, final Optional<LevelBasedPermissionSet> level, final Optional<Boolean> bypassesPlayerLimit) {
        // bypassesPlayerLimit is ignored; the real op list stores it.
        this.ops.put(player.id(), level.orElse(LevelBasedPermissionSet.GAMEMASTER));
        this.refresh(player.id());
    }

    public void deop(final NameAndId player) {
        this.ops.remove(player.id());
        this.refresh(player.id());
    }

    private void refresh(final UUID id) {
        for (final ServerPlayer player : this.players) {
            if (player.getUUID().equals(id)) {
                player.setPermissions(this.permissionsOf(id));
            }
        }
    }

    private PermissionSet permissionsOf(final UUID id) {
        final LevelBasedPermissionSet level = this.ops.get(id);
        return level == null ? PermissionSet.NO_PERMISSIONS : level;
    }

    /** The player on the server with the id, or null. */
    public @Nullable ServerPlayer getPlayer(final UUID id) {
        for (final ServerPlayer player : this.players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }
}
