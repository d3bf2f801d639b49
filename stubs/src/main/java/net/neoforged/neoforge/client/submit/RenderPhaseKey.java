// Stand-in for NeoForge's RenderPhaseKey (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.submit;

import net.minecraft.resources.Identifier;

/** Names a phase of the frame that submitted nodes are drawn in. */
public record RenderPhaseKey(Identifier id) {
}
