// Stand-in for Minecraft's ResourceManager (not the real game): only the members the project calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Finds resource files by identifier across the loaded packs. */
public interface ResourceManager {

    /** The file from the highest pack that has one. */
    Optional<Resource> getResource(Identifier id);

    /** The file from every pack that has one, lowest pack first. */
    List<Resource> getResourceStack(Identifier id);
}
