// Stand-in for Minecraft's StructurePieceSerializationContext (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure.pieces;

/** What saving and loading structure pieces may look things up in; nothing is looked up here. */
public final class StructurePieceSerializationContext {
}
