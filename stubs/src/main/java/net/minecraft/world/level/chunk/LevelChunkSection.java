// Stand-in for Minecraft's LevelChunkSection (not the real game): only the members the project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** Sixteen blocks cubed of a chunk; the blocks stay with the world here, which has one biome, the plains. */
public class LevelChunkSection {

    private static final Holder<Biome> PLAINS = new Holder.Reference<>(
            ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", "plains")), new Biome());

    private final Level level;
    private final BlockPos origin;

    public LevelChunkSection(final Level level, final BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** The block at a position inside the section, each coordinate from 0 to 15. */
    public BlockState getBlockState(final int x, final int y, final int z) {
        return this.level.getBlockState(this.origin.offset(x, y, z));
    }

    /** The biome at a quarter position inside the section, each coordinate from 0 to 3. */
    public Holder<Biome> getNoiseBiome(final int x, final int y, final int z) {
        // Always plains whatever the position, unlike the game, which returns the section's stored
        // biome.
        return PLAINS;
    }
}
