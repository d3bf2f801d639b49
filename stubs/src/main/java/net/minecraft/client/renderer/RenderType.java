// Stand-in for Minecraft's RenderType (not the real game): only the members the project calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** How geometry is drawn: its kind (solid, cut out, see-through, glowing) and the texture it takes, if any. */
public record RenderType(String name, @Nullable Identifier texture) {

    private static final RenderType SOLID = new RenderType("solid", null);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", null);
    private static final RenderType LIGHTNING = new RenderType("lightning", null);

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    /** Untextured, additive glow. */
    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType entityCutout(final Identifier texture) {
        return new RenderType("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(final Identifier texture) {
        return new RenderType("entity_translucent", texture);
    }

    /** Full-bright, as eyes glow. */
    public static RenderType eyes(final Identifier texture) {
        return new RenderType("eyes", texture);
    }
}
