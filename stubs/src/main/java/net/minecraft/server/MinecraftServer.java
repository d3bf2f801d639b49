// Stand-in for Minecraft's MinecraftServer (not the real game): only the members the project calls.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A server with its worlds (the three of a new game), its players and its saved data; it doesn't tick. */
public class MinecraftServer implements CommandSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();

    public MinecraftServer() {
        for (final ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            this.levels.put(key, new ServerLevel(this, key));
        }
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return Collections.unmodifiableSet(this.levels.keySet());
    }

    public @Nullable ServerLevel getLevel(final ResourceKey<Level> key) {
        return this.levels.get(key);
    }

    public ServerLevel overworld() {
        return this.levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    /** What data packs loaded: here nothing, so every loot table is empty. */
    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return this.reloadableRegistries;
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    public DimensionDataStorage getDataStorage() {
        return this.dataStorage;
    }

    /** The server's own command source, at the owner's level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this.overworld(), null, LevelBasedPermissionSet.OWNER);
    }

    @Override
    public void sendSystemMessage(final Component message) {
        LOGGER.info(message.getString());
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(this.levels.values());
    }

    private @Nullable Commands commands;

    /** The server's commands, set up (and {@code RegisterCommandsEvent} posted) the first time they are asked for. */
    public Commands getCommands() {
        if (this.commands == null) {
            this.commands = new Commands(new CommandDispatcher<>());
        }
        return this.commands;
    }
}
