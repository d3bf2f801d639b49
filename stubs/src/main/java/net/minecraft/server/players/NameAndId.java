// Stand-in for Minecraft's NameAndId (not the real game): only the members the project calls.
package net.minecraft.server.players;

import java.util.UUID;

/** A player's id and name, as the op list keeps them. */
public record NameAndId(UUID id, String name) {
}
