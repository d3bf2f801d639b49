// Stand-in for Minecraft's StructurePieceType (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** A kind of structure piece: reads a saved piece of its kind back. */
@FunctionalInterface
public interface StructurePieceType {

    StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag);
}
