// Stand-in for Minecraft's StructureStart (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

/** One structure as generated: what it is, the chunk it starts in, how many chunks refer to it, and its pieces. */
public class StructureStart {

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    private final PiecesContainer pieceContainer;

    public StructureStart(final Structure structure, final ChunkPos chunkPos, final int references,
                          final PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    /** Whether anything was generated: a structure with no pieces found no place. */
    public boolean isValid() {
        return !this.pieceContainer.pieces().isEmpty();
    }

    public ChunkPos getChunkPos() {
        return this.chunkPos;
    }

    public int getReferences() {
        return this.references;
    }

    /** The pieces, which can't be changed. */
    public List<StructurePiece> getPieces() {
        return this.pieceContainer.pieces();
    }
}
