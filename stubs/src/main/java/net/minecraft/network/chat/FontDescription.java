// Stand-in for Minecraft's FontDescription (not the real game): only the members the project calls.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a style draws with. */
public sealed interface FontDescription permits FontDescription.Resource {

    FontDescription DEFAULT = new Resource(Identifier.fromNamespaceAndPath("minecraft", "default"));

    /** A font defined by the resource {@code <namespace>:font/<path>.json}. */
    record Resource(Identifier id) implements FontDescription {
    }
}
