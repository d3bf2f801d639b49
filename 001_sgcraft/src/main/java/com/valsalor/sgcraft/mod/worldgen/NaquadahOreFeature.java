package com.valsalor.sgcraft.mod.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.feature.Feature;

/// Naquadah ore generation: each node is a random-sized box of blocks within the chunk, so the ore
/// reads as connected clumps, not scattered single blocks.
///
/// Clusters sit beneath lava, plus small isolated pockets near the bottom of the world.
/// All knobs live in [NaquadahOreSettings].
public record NaquadahOreFeature(BlockState state, BlockPredicate replaceable) implements Feature<NaquadahOreFeature> {

    /**
     * Serialized form has two fields: "state" is the block placed, "replaceable" decides which
     * existing blocks it may overwrite.
     */
    public static final MapCodec<NaquadahOreFeature> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        BlockState.CODEC.fieldOf("state").forGetter(NaquadahOreFeature::state),
        BlockPredicate.CODEC.fieldOf("replaceable").forGetter(NaquadahOreFeature::replaceable)
    ).apply(instance, NaquadahOreFeature::new));

    /// Isolated pockets seek ground this many blocks above the min build height.
    private static final int ISOLATED_ABOVE_BOTTOM = 16;
    /// Random vertical spread above [#ISOLATED_ABOVE_BOTTOM] for isolated pocket placement.
    private static final int ISOLATED_SPREAD = 16;
    private static final int FLAGS = 18; // Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE

    public MapCodec<NaquadahOreFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(final WorldGenLevel level, final ChunkGenerator chunkGenerator, final RandomSource random, final BlockPos origin) {
        // Settings are read on every call, so changes apply to chunks generated afterwards.
        // Outside the configured dimensions nothing is placed and false is returned.
        final NaquadahOreSettings settings = NaquadahOre.settings();
        if (!settings.generatesIn(level.getLevel().dimension())) {
            return false;
        }
        generate(level, ChunkPos.containing(origin), random, settings, level.getMinY(), chunkGenerator.getSeaLevel());
        return true;
    }

    /// Runs both placers for one chunk and returns how many blocks were placed.
    public int generate(final WorldGenLevel level, final ChunkPos chunkPos, final RandomSource random, final NaquadahOreSettings settings, final int minY, final int seaLevel) {
        int placed = 0;

        // -- Clusters beneath lava --
        if (settings.maxNodesUnderLava() > 0 && odds(random, settings.genUnderLavaOdds())) {
            // 1 to maxNodesUnderLava anchors. The > 0 guard above keeps nextInt from getting a
            // zero bound, which throws.
            final int anchors = random.nextInt(settings.maxNodesUnderLava()) + 1;
            final BlockPos.MutableBlockPos lavaPos = new BlockPos.MutableBlockPos();
            final BlockPos.MutableBlockPos abovePos = new BlockPos.MutableBlockPos();
            for (int i = 0; i < anchors; i++) {
                final int x = random.nextInt(16);
                final int z = random.nextInt(16);
                // Every lava-topped replaceable block in the column, up to sea level inclusive,
                // starts its own node, so one anchor can yield several.
                for (int y = minY + 1; y <= seaLevel; y++) {
                    lavaPos.set(chunkPos.getBlockX(x), y, chunkPos.getBlockZ(z));
                    abovePos.setWithOffset(lavaPos, 0, 1, 0);
                    // attach beneath lava: the block above is lava and this one is replaceable
                    if (level.getFluidState(abovePos).is(FluidTags.LAVA) && this.replaceable.test(level, lavaPos)) {
                        // Sizes 3,1,3 give boxes 1 to 3 wide and deep but always one block tall,
                        // since nextInt(1) is 0.
                        placed += node(level, chunkPos, random, x, y, z, 3, 1, 3);
                    }
                }
            }
        }

        // -- Small isolated pockets --
        if (settings.maxIsolatedNodes() > 0 && odds(random, settings.genIsolatedOdds())) {
            final int veins = random.nextInt(settings.maxIsolatedNodes()) + 1;
            for (int i = 0; i < veins; i++) {
                final int x = random.nextInt(16);
                // Ranges from minY + 16 to minY + 31.
                final int y = minY + ISOLATED_ABOVE_BOTTOM + random.nextInt(ISOLATED_SPREAD);
                final int z = random.nextInt(16);
                if (this.replaceable.test(level, chunkPos.getBlockAt(x, y, z))) {
                    // Sizes 2,2,2 give boxes of 1 or 2 blocks on each axis.
                    placed += node(level, chunkPos, random, x, y, z, 2, 2, 2);
                }
            }
        }

        return placed;
    }

    /**
     * A 1-in-denominator chance: 1 always passes and 0 or less never does, without touching the
     * random source.
     */
    private static boolean odds(final RandomSource random, final int denominator) {
        return denominator > 0 && random.nextInt(denominator) == 0;
    }

    /// Places a random-sized block box rooted at the chunk-local (x, y, z), clipped to the chunk and
    /// the build height. Skips blocks already ours and non-replaceable blocks.
    private int node(final WorldGenLevel level, final ChunkPos chunkPos, final RandomSource random, final int x, final int y, final int z, final int sizeX, final int sizeY, final int sizeZ) {
        // Each size must be at least 1. A spread runs 0 to size-1, so a box is at most size blocks
        // along that axis.
        final int xSpread = random.nextInt(sizeX);
        final int ySpread = random.nextInt(sizeY);
        final int zSpread = random.nextInt(sizeZ);
        int placed = 0;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Clipped at chunk-local 15 and at the max build height, so a node never writes into a
        // neighbouring chunk.
        for (int bx = x; bx <= x + xSpread && bx < 16; bx++) {
            for (int by = y; by <= y + ySpread && by <= level.getMaxY(); by++) {
                for (int bz = z; bz <= z + zSpread && bz < 16; bz++) {
                    pos.set(chunkPos.getBlockX(bx), by, chunkPos.getBlockZ(bz));
                    // Skipping blocks that already hold the ore keeps overlapping nodes from
                    // counting the same block twice.
                    if (!level.getBlockState(pos).equals(this.state) && this.replaceable.test(level, pos)) {
                        level.setBlock(pos, this.state, FLAGS);
                        placed++;
                    }
                }
            }
        }
        return placed;
    }

}
