// Stand-in for NeoForge's ChunkEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.Event;

/** Posted for something that happened to a chunk of a world. */
public abstract class ChunkEvent extends Event {
    private final LevelChunk chunk;

    protected ChunkEvent(final LevelChunk chunk) {
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return this.chunk;
    }

    public Level getLevel() {
        return this.chunk.getLevel();
    }

    /** Posted when a chunk is loaded; {@code newChunk} when it was generated just now rather than read from the save. */
    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(final LevelChunk chunk, final boolean newChunk) {
            super(chunk);
            this.newChunk = newChunk;
        }

        public boolean isNewChunk() {
            return this.newChunk;
        }
    }
}
