// Stand-in for Minecraft's ServerPlayer (not the real game): only the members the project calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Set;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A player connected to the server; messages sent to it are logged, as there is no client. */
public class ServerPlayer extends Player implements CommandSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerPlayer.class);

    private final MinecraftServer server;

    public ServerPlayer(final MinecraftServer server, final ServerLevel level, final GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    @Override
    public void sendSystemMessage(final Component message) {
        // Logged here; the real ServerPlayer sends the message to the player's client.
        LOGGER.info("To {}: {}", this.getGameProfile().name(), message.getString());
    }

    /**
     * Moves the player to the place in {@code level}, facing as given; whether it moved. The stand-in keeps each player in
     * the world it joined, so a move to another world doesn't happen.
     */
    public boolean teleportTo(final ServerLevel level, final double x, final double y, final double z, final Set<Relative> relative,
                              final float yRot, final float xRot, final boolean setCamera) {
        if (level != this.level()) {
            return false;
        }
        // Coordinates are always absolute here; the real method treats those named in relative as
        // offsets.
        this.teleportTo(x, y, z);
        this.setYRot(yRot);
        this.setXRot(xRot);
        return true;
    }

    /** The player's connection; null until the server connects it. */
    public ServerGamePacketListenerImpl connection;
    /** The player's game mode, and what it does with blocks. */
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    /** Whether the mode changed. */
    public boolean setGameMode(final GameType gameType) {
        return this.gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean isCreative() {
        return this.gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    /** Whether its abilities let it build without using anything up: in creative mode. */
    @Override
    public boolean hasInfiniteMaterials() {
        return this.gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }
}
