// Stand-in for Minecraft's Structure (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure;

/** A structure as a data pack sets it up, of one kind; the generation that places it isn't here. */
public class Structure {

    private final StructureType<?> type;

    public Structure(final StructureType<?> type) {
        this.type = type;
    }

    public StructureType<?> type() {
        return this.type;
    }
}
