// Stand-in for Minecraft's metadata section type (not the real game): only the members the project calls.
package net.minecraft.server.packs.metadata;

/** Names one kind of metadata a sprite may carry. */
public record MetadataSectionType<T>(String name) {
}
