// Stand-in for Minecraft's BlockPredicate (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.blockpredicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.WorldGenLevel;

/** A test of the block at a position, as world generation uses them. */
public interface BlockPredicate {

    /** Here only the kind that matches listed blocks: {"type": "minecraft:matching_blocks", "blocks": [ids]}. */
    Codec<BlockPredicate> CODEC = RecordCodecBuilder.<Matching>create(instance -> instance.group(
            Codec.STRING.validate(type -> type.equals(Matching.TYPE) ? DataResult.success(type)
                    : DataResult.error(() -> "Only " + Matching.TYPE + " is known here, not " + type))
                    .fieldOf("type").forGetter(matching -> Matching.TYPE),
            Identifier.CODEC.listOf().fieldOf("blocks").forGetter(Matching::blocks)
    ).apply(instance, (type, blocks) -> new Matching(blocks))).xmap(matching -> matching, predicate -> (Matching) predicate);

    boolean test(WorldGenLevel level, BlockPos pos);

    /** Matches the blocks registered under the ids. */
    record Matching(List<Identifier> blocks) implements BlockPredicate {

        static final String TYPE = "minecraft:matching_blocks";

        public Matching {
            blocks = List.copyOf(blocks);
        }

        @Override
        public boolean test(final WorldGenLevel level, final BlockPos pos) {
            // Tests pos itself; the game's matching_blocks also takes an offset, which is never
            // read here.
            return this.blocks.contains(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()));
        }
    }
}
