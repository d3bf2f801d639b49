// Stand-in for Minecraft's Blocks (not the real game): only the members the project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The game's own blocks. */
public final class Blocks {
    /**
     * Unlike the game, where air is an AirBlock marked as air, replaceable and without collision,
     * this stub's air is a plain Block with none of those properties.
     */
    public static final Block AIR = new Block(BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "air"))));
    public static final Block STONE = new Block(BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "stone"))).strength(1.5F, 6.0F));
    public static final Block SAND = new Block(BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "sand"))).strength(0.5F, 0.5F));
    public static final Block CACTUS = new Block(BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "cactus"))).strength(0.4F, 0.4F));
    public static final Block WATER = new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER, BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "water"))).strength(100.0F, 100.0F).replaceable());
    public static final Block LAVA = new LiquidBlock(net.minecraft.world.level.material.Fluids.LAVA, BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "lava"))).strength(100.0F, 100.0F).replaceable());

    /**
     * Barrel, oak stairs and seagrass are plain blocks in this stub rather than the game's
     * BarrelBlock, StairBlock and SeagrassBlock, so they keep no block entity and have no facing
     * or other state properties.
     */
    public static final Block BARREL = new Block(properties("barrel").strength(2.5F, 2.5F));
    public static final Block BEDROCK = new Block(properties("bedrock").strength(-1.0F, 3600000.0F));
    public static final Block DIAMOND_BLOCK = new Block(properties("diamond_block").strength(5.0F, 6.0F));
    public static final Block DIRT = new Block(properties("dirt").strength(0.5F, 0.5F));
    public static final Block END_STONE = new Block(properties("end_stone").strength(3.0F, 9.0F));
    public static final Block GLASS = new Block(properties("glass").strength(0.3F, 0.3F));
    public static final Block GLOWSTONE = new Block(properties("glowstone").strength(0.3F, 0.3F).lightLevel(state -> 15));
    public static final Block GOLD_BLOCK = new Block(properties("gold_block").strength(3.0F, 6.0F));
    public static final Block OAK_STAIRS = new Block(properties("oak_stairs").strength(2.0F, 3.0F));
    public static final Block SEAGRASS = new Block(properties("seagrass").noCollision().replaceable());
    public static final Block SMOOTH_SANDSTONE = new Block(properties("smooth_sandstone").strength(2.0F, 6.0F));
    public static final Block STONE_BRICKS = new Block(properties("stone_bricks").strength(1.5F, 6.0F));
    public static final Block STONE_SLAB = new SlabBlock(properties("stone_slab").strength(2.0F, 6.0F));

    private Blocks() {
    }

    private static BlockBehaviour.Properties properties(final String name) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name)));
    }
}
