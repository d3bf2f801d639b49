// Stand-in for Minecraft's StructurePlaceSettings (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jspecify.annotations.Nullable;

/** How a template is placed: here only the box it is kept within. */
public class StructurePlaceSettings {

    private @Nullable BoundingBox boundingBox;

    /** Keeps the placed blocks within the box, as world generation does for the chunk it builds. */
    public StructurePlaceSettings setBoundingBox(final BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
        return this;
    }
}
