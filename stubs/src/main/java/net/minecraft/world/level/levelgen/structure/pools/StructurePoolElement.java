// Stand-in for Minecraft's StructurePoolElement (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

/** One choice of a jigsaw pool: what is placed when the pool picks it. */
public abstract class StructurePoolElement {

    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(final StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    /** A single template, placed with the old rules: the template's air isn't placed. */
    public static Function<StructureTemplatePool.Projection, LegacySinglePoolElement> legacy(final String id) {
        return projection -> new LegacySinglePoolElement(id, projection);
    }

    public StructureTemplatePool.Projection getProjection() {
        return this.projection;
    }
}
