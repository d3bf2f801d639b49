package com.valsalor.sgcraft.api;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/// Who asks for an action: the server itself (commands, structures, other mods) or a player. Rights are checked
/// against it; the server holds every right.
public final class Cause {

    /**
     * Every server cause is this one instance, so all server causes are equal; of(server) and
     * of(level) check their argument only for null.
     */
    private static final Cause SERVER = new Cause(null);

    private final @Nullable Player player;

    private Cause(final @Nullable Player player) {
        this.player = player;
    }

    public static Cause of(final MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        return SERVER;
    }

    /// A level acts for its server, as a structure building a gate does.
    public static Cause of(final ServerLevel level) {
        Objects.requireNonNull(level, "level");
        return SERVER;
    }

    public static Cause of(final Player player) {
        return new Cause(Objects.requireNonNull(player, "player"));
    }

    /// The acting player; empty when the server acts.
    public Optional<Player> player() {
        return Optional.ofNullable(this.player);
    }

    public boolean isServer() {
        return this.player == null;
    }

    @Override
    public boolean equals(final Object other) {
        // Players compare by object identity, not by UUID, so two Player objects for one account
        // make unequal causes.
        return other instanceof Cause cause && this.player == cause.player;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: 0 for the server, since identityHashCode gives 0 for null.
        return System.identityHashCode(this.player);
    }

    @Override
    public String toString() {
        return this.player == null ? "Cause[server]" : "Cause[" + this.player.getUUID() + "]";
    }
}
