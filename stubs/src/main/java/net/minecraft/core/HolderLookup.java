// Stand-in for Minecraft's HolderLookup (not the real game): only the members the project calls.
package net.minecraft.core;

/** Registered values looked up by key. */
public interface HolderLookup {

    /** The registries values are looked up in, as when reading saved data. */
    interface Provider {
    }
}
