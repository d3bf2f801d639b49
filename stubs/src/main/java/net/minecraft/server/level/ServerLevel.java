// Stand-in for Minecraft's ServerLevel (not the real game): only the members the project calls.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** A world run by the server. */
public class ServerLevel extends Level {

    private final MinecraftServer server;

    public ServerLevel(final MinecraftServer server, final ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public MinecraftServer getServer() {
        return this.server;
    }
}
