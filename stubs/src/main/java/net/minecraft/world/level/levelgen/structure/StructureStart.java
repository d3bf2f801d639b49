// Stand-in for Minecraft's StructureStart (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** One structure as generated: what it is, the chunk it starts in, and its pieces. */
public class StructureStart {

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(final Structure structure, final ChunkPos chunkPos, final List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = new ArrayList<>(pieces);
    }

    /** Whether anything was generated: a structure with no pieces found no place. */
    public boolean isValid() {
        return !this.pieces.isEmpty();
    }

    public ChunkPos getChunkPos() {
        return this.chunkPos;
    }

    /** The pieces, which can still be added to until the structure is placed. */
    public List<StructurePiece> getPieces() {
        return this.pieces;
    }
}
