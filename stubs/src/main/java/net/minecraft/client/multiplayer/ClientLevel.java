// Stand-in for Minecraft's ClientLevel (not the real game): only the members the project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** The world as the client has it: what it was sent, kept by position; its registries, empty until filled. */
public class ClientLevel extends Level {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private float rainLevel;

    public ClientLevel(final ResourceKey<Level> dimension) {
        super(dimension);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    /** How hard it rains, from 0 to 1, as the server last said. */
    public float getRainLevel(final float partialTick) {
        // Ignores partialTick, where the game blends the last two ticks' levels.
        return this.rainLevel;
    }

    public void setRainLevel(final float rainLevel) {
        this.rainLevel = rainLevel;
    }
}
