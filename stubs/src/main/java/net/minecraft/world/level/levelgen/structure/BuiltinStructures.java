// Stand-in for Minecraft's BuiltinStructures (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of the game's own structures. */
public final class BuiltinStructures {

    public static final ResourceKey<Structure> DESERT_PYRAMID = key("desert_pyramid");
    public static final ResourceKey<Structure> SWAMP_HUT = key("swamp_hut");

    private BuiltinStructures() {
    }

    private static ResourceKey<Structure> key(final String path) {
        return ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath(Identifier.DEFAULT_NAMESPACE, path));
    }
}
