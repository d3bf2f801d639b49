// Stand-in for Minecraft's LegacySinglePoolElement (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.Objects;

/** A pool's choice of one template, placed with the old rules (its air isn't placed); equal to another of the same template and projection. */
public class LegacySinglePoolElement extends StructurePoolElement {

    private final String template;

    LegacySinglePoolElement(final String template, final StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof LegacySinglePoolElement element && element.template.equals(this.template)
                && element.getProjection() == this.getProjection();
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.template, this.getProjection());
    }

    @Override
    public String toString() {
        return "LegacySingle[Left[" + this.template + "]]";
    }
}
