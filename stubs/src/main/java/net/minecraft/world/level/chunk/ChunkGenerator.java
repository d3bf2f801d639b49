// Stand-in for Minecraft's ChunkGenerator (not the real game): only the members the project calls.
package net.minecraft.world.level.chunk;

/** What shapes a world's terrain; here it only knows its sea level. */
public class ChunkGenerator {

    private final int seaLevel;

    public ChunkGenerator(final int seaLevel) {
        this.seaLevel = seaLevel;
    }

    public int getSeaLevel() {
        return this.seaLevel;
    }
}
