// Stand-in for Minecraft's LevelChunk (not the real game): only the members the project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A loaded chunk of a world; its blocks stay with the world here. */
public class LevelChunk {

    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(final Level level, final ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return this.level;
    }

    public ChunkPos getPos() {
        return this.pos;
    }

    /** The section at the index, counted up from the world's lowest section. */
    public LevelChunkSection getSection(final int index) {
        final int sectionY = this.level.getMinSectionY() + index;
        // Makes a new section on each call that reads the world; the game returns the chunk's own
        // stored section.
        return new LevelChunkSection(this.level, SectionPos.of(this.pos, sectionY).origin());
    }

    public int getSectionIndexFromSectionY(final int sectionY) {
        return sectionY - this.level.getMinSectionY();
    }

    /** The block entities in the chunk, by position: those the world keeps in its columns. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        final Map<BlockPos, BlockEntity> found = new LinkedHashMap<>();
        for (int y = this.level.getMinY(); y <= this.level.getMaxY(); y++) {
            for (int i = 0; i < 256; i++) {
                final BlockPos at = this.pos.getBlockAt(i & 15, y, i >> 4);
                final BlockEntity entity = this.level.getBlockEntity(at);
                if (entity != null) {
                    found.put(at, entity);
                }
            }
        }
        return found;
    }
}
