// Stand-in for Minecraft's CommandSourceStack (not the real game): only the members the project calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/** Who runs a command, where, with what permissions; feedback goes to the player, else to the server. */
public class CommandSourceStack {

    private final MinecraftServer server;
    private final ServerLevel level;
    private final @Nullable ServerPlayer player;
    private final PermissionSet permissions;

    public CommandSourceStack(final MinecraftServer server, final ServerLevel level, final @Nullable ServerPlayer player,
                              final PermissionSet permissions) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.permissions = permissions;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    public ServerLevel getLevel() {
        return this.level;
    }

    /** The player running the command; null for the server or a command block. */
    public @Nullable ServerPlayer getPlayer() {
        return this.player;
    }

    public PermissionSet permissions() {
        return this.permissions;
    }

    public void sendSuccess(final Supplier<Component> message, final boolean broadcastToAdmins) {
        // Ignores broadcastToAdmins; the game also tells operators when it is true.
        this.output().sendSystemMessage(message.get());
    }

    public void sendFailure(final Component message) {
        this.output().sendSystemMessage(message);
    }

    private CommandSource output() {
        return this.player != null ? this.player : this.server;
    }

    /** The same source, in another world. */
    public CommandSourceStack withLevel(final ServerLevel level) {
        return new CommandSourceStack(this.server, level, this.player, this.permissions);
    }

    /** The same source, run as the entity: a player gets the feedback and counts as the one running it. */
    public CommandSourceStack withEntity(final Entity entity) {
        // Feedback moves to the entity if it is a player, else to the server; the game's keeps the
        // original output.
        return new CommandSourceStack(this.server, this.level, entity instanceof ServerPlayer player ? player : null, this.permissions);
    }

    /** The same source, telling no one how its commands went. */
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(this.server, this.level, this.player, this.permissions) {
            @Override
            public void sendSuccess(final Supplier<Component> message, final boolean broadcastToAdmins) {
            }

            @Override
            public void sendFailure(final Component message) {
            }
        };
    }
}
