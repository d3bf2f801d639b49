package com.valsalor.sgcraft.mod.access;

import com.valsalor.sgcraft.mod.Platform;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/// SGCraft's permission nodes. The loader's permission system answers for them; where it has no answer, a node
/// falls back to its [Default].
public final class SGPermissions {

    /// Every right on every gate, breaking protected gates, and gates' energy settings.
    public static final Node ADMIN = new Node("admin", "Acts as an operator on every gate: holds every right, "
            + "breaks protected gates and changes gates' energy settings.", Default.OPERATORS);
    /// The server's settings, from the settings screen or the command.
    public static final Node SETTINGS = new Node("settings", "Changes the server's SGCraft settings.", Default.OPERATORS);
    /// Reading the server's settings.
    public static final Node READ_SETTINGS = new Node("settings.read", "Reads the server's SGCraft settings.", Default.EVERYONE);

    /**
     * The order in which all() hands the nodes out. The list cannot be changed.
     */
    private static final List<Node> ALL = List.of(ADMIN, SETTINGS, READ_SETTINGS);

    private SGPermissions() {
    }

    public static Iterable<Node> all() {
        return ALL;
    }

    /// Whether the player holds the node.
    public static boolean has(final ServerPlayer player, final Node node) {
        return Platform.get().has(player, node);
    }

    /// The answer when the permission system gives none: everyone, or operators only.
    public static boolean fallback(final ServerPlayer player, final Node node) {
        // The switch covers every Default. A new constant fails to compile until it gets a case
        // here.
        return switch (node.fallback()) {
            case EVERYONE -> true;
            case OPERATORS -> isOperator(player);
        };
    }

    /// Whether the player acts as an operator on SGCraft's things. On the client, where there is no permission
    /// system, the player's operator level answers.
    public static boolean isAdmin(final Player player) {
        // On the server the permission system decides ADMIN, falling back to operators.
        return player instanceof ServerPlayer serverPlayer ? has(serverPlayer, ADMIN) : isOperator(player);
    }

    /// Whether the player may manage a thing whose owner is `owner`: anyone while it has none, else its owner or an
    /// admin.
    public static boolean mayManage(final @Nullable UUID owner, final Player player) {
        // The owner is checked before isAdmin, so an owner never needs a permission lookup.
        return owner == null || owner.equals(player.getUUID()) || isAdmin(player);
    }

    private static boolean isOperator(final Player player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /// Who holds a node the permission system says nothing about.
    public enum Default {
        EVERYONE,
        /// Players at the gamemaster op level or above.
        OPERATORS
    }

    /// A permission node, `sgcraft.<path>`.
    public record Node(String path, String description, Default fallback) {

        /// The node's full name.
        public String name() {
            // For example, READ_SETTINGS is "sgcraft.settings.read".
            return "sgcraft." + this.path;
        }
    }
}
