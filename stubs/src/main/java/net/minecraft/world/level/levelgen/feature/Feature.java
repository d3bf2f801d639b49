// Stand-in for Minecraft's Feature (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Something world generation places in a chunk, written by its type's codec. */
public interface Feature<F extends Feature<F>> {

    MapCodec<F> codec();

    /** Places it around the origin; whether anything was placed. */
    boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin);
}
