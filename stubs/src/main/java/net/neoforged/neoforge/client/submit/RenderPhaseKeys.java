// Stand-in for NeoForge's RenderPhaseKeys (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.submit;

import net.minecraft.resources.Identifier;

/** The phases of the frame. */
public final class RenderPhaseKeys {
    public static final RenderPhaseKey SOLID = new RenderPhaseKey(Identifier.fromNamespaceAndPath("neoforge", "solid"));

    private RenderPhaseKeys() {
    }
}
