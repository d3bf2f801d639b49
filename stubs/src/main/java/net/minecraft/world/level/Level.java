// Stand-in for Minecraft's Level (not the real game): only the members the project calls.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/** A world; it simulates nothing here. */
public abstract class Level {

    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;

    protected Level(final ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public abstract boolean isClientSide();

    /** The server running this world; null on the client. */
    public abstract @Nullable MinecraftServer getServer();

    private static ResourceKey<Level> key(final String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
