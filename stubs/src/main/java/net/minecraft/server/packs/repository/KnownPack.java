// Stand-in for Minecraft's KnownPack (not the real game): only the members the project calls.
package net.minecraft.server.packs.repository;

/** Where a pack that the game knows comes from; the {@code minecraft} namespace is the game's own. */
public record KnownPack(String namespace, String id, String version) {

    public boolean isVanilla() {
        return "minecraft".equals(this.namespace);
    }
}
