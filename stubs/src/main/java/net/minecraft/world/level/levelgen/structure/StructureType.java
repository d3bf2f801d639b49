// Stand-in for Minecraft's StructureType (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.resources.Identifier;

/** A kind of structure, named by its id; structures in data packs say which kind they are. */
public final class StructureType<S extends Structure> {

    public static final StructureType<Structure> DESERT_PYRAMID = new StructureType<>("desert_pyramid");
    public static final StructureType<Structure> SWAMP_HUT = new StructureType<>("swamp_hut");

    private final Identifier id;

    private StructureType(final String path) {
        this.id = Identifier.fromNamespaceAndPath(Identifier.DEFAULT_NAMESPACE, path);
    }

    @Override
    public String toString() {
        return this.id.toString();
    }
}
