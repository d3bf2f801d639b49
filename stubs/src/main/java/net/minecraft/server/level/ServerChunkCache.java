// Stand-in for Minecraft's ServerChunkCache (not the real game): only the members the project calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/** A world's loaded chunks: here those asked for, kept for the run; the generator only knows the sea level. */
public class ServerChunkCache {

    private static final int SEA_LEVEL = 63;

    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator(SEA_LEVEL);
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();

    public ServerChunkCache(final ServerLevel level) {
        this.level = level;
    }

    public ChunkGenerator getGenerator() {
        return this.generator;
    }

    /** The chunk if it is loaded, else null; nothing is loaded for asking. */
    public @Nullable LevelChunk getChunkNow(final int x, final int z) {
        return this.chunks.get(new ChunkPos(x, z));
    }

    /** The chunk, loaded now if it wasn't. */
    public LevelChunk getChunk(final int x, final int z) {
        return this.chunks.computeIfAbsent(new ChunkPos(x, z), pos -> new LevelChunk(this.level, pos));
    }

    /** Loads the chunks within {@code radius} of {@code pos} for the ticket's time; here they stay loaded. */
    public void addTicketWithRadius(final TicketType type, final ChunkPos pos, final int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                this.getChunk(pos.x() + x, pos.z() + z);
            }
        }
    }

    public boolean hasChunk(final int x, final int z) {
        return this.getChunkNow(x, z) != null;
    }

    /** Ends the ticket: the chunks within {@code radius} of {@code pos} are let go (unloaded) at once. */
    public void removeTicketWithRadius(final TicketType type, final ChunkPos pos, final int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Goes even while another ticket or a forced chunk holds it; Minecraft unloads
                // only chunks no ticket keeps, and later.
                this.chunks.remove(new ChunkPos(pos.x() + x, pos.z() + z));
            }
        }
    }
}
