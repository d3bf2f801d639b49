// Stand-in for Minecraft's PiecesContainer (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** A structure's pieces as generated; they can't be changed. */
public record PiecesContainer(List<StructurePiece> pieces) {

    public PiecesContainer {
        pieces = List.copyOf(pieces);
    }
}
