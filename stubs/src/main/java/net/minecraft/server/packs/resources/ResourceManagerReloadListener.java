// Stand-in for Minecraft's ResourceManagerReloadListener (not the real game): only the members the project calls.
package net.minecraft.server.packs.resources;

/** Told when the packs are reloaded. */
public interface ResourceManagerReloadListener {

    void onResourceManagerReload(ResourceManager resourceManager);

    default String getName() {
        return this.getClass().getSimpleName();
    }
}
