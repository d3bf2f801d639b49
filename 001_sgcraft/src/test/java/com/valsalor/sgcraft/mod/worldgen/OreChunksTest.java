/*
 * Drives NaquadahOre's chunk hooks against one prepared chunk to check when ore is added after
 * generation. A newly generated chunk is marked in OreChunks at once and never gets ore. An old,
 * unmarked chunk waits until the next NaquadahOre.tick, then gets ore and a mark. The settings can
 * keep it from waiting or release it before the tick. The marks survive a codec round trip, and
 * the sgcraft ore chunk command can clear a mark or add ore itself. NaquadahOre keeps its settings
 * across calls, so tests that change them must set them back.
 */
package com.valsalor.sgcraft.mod.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.TestPlatform;
import com.valsalor.sgcraft.mod.command.SGCommands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;

/// Which chunks get naquadah ore after they were generated: old ones, once, on the tick after they load.
class OreChunksTest {

    /**
     * Blocks built from ids alone; the feature registered in start places ore only where this
     * stone block stands.
     */
    private final Block stone = block("minecraft:stone");
    private final Block ore = block("sgcraft:naquadah_ore");
    private final Block lava = new LiquidBlock(Fluids.LAVA, properties("minecraft:lava"));

    private MinecraftServer minecraft;
    private ServerLevel level;
    private LevelChunk chunk;
    private OreChunks marks;

    /**
     * Order matters: the platform is installed before the server exists, and NaquadahOre.prepare
     * runs before the feature is registered under NaquadahOre's own feature id, so the tick uses
     * this stone-only feature.
     */
    @BeforeEach
    void start(@TempDir final Path config) {
        TestPlatform.install(config);
        this.minecraft = new MinecraftServer();
        NaquadahOre.prepare(this.minecraft);
        Registry.register(this.minecraft.registryAccess().lookupOrThrow(Registries.FEATURE), NaquadahOre.FEATURE.identifier(),
                          new NaquadahOreFeature(this.ore.defaultBlockState(), (level, pos) -> level.getBlockState(pos).is(this.stone)));
        this.level = this.minecraft.overworld();
        this.chunk = this.level.getChunkAt(new BlockPos(8, 70, 8));
        // The level's marks, shared with NaquadahOre, so the tests can read and change them
        // directly.
        this.marks = OreChunks.of(this.level);
        // Stone with lava on it over the whole chunk, a block above the bottom.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // One layer of stone at minY + 1 with lava at minY + 2 over it, so that stone
                // layer is the only place the feature can put ore.
                this.level.setBlock(this.chunk.getPos().getBlockAt(x, this.level.getMinY() + 1, z), this.stone.defaultBlockState(), 2);
                this.level.setBlock(this.chunk.getPos().getBlockAt(x, this.level.getMinY() + 2, z), this.lava.defaultBlockState(), 2);
            }
        }
    }

    @Test
    void newChunksAreMarkedAndOldOnesGetOreOnce() {
        final ChunkPos pos = this.chunk.getPos();
        // true says the chunk was just generated: it is marked, doesn't wait, and the tick adds
        // nothing.
        NaquadahOre.onChunkLoad(this.level, this.chunk, true);
        assertTrue(this.marks.marked(pos), "A chunk just generated wasn't marked");
        assertFalse(NaquadahOre.pending(this.level, pos));
        NaquadahOre.tick(this.minecraft);
        assertEquals(0, this.ore());

        // Clearing the mark makes the same chunk look old, so loading it with false queues it for
        // the next tick instead of adding ore during the load.
        this.marks.unmark(pos);
        NaquadahOre.onChunkLoad(this.level, this.chunk, false);
        assertTrue(NaquadahOre.pending(this.level, pos), "An old chunk doesn't wait for ore");
        assertEquals(0, this.ore(), "An old chunk got ore before its tick");
        NaquadahOre.tick(this.minecraft);
        final int ore = this.ore();
        assertTrue(ore > 0, "An old chunk got no ore");
        // All ore in the lowest 48 layers sits in the one stone layer, because the feature accepts
        // stone only.
        assertEquals(ore, this.ore(this.level.getMinY() + 1), "Ore isn't under the lava");
        assertTrue(this.marks.marked(pos));
        assertFalse(NaquadahOre.pending(this.level, pos));

        // Loading again after the mark was set queues nothing, so the ore count stays the same.
        NaquadahOre.onChunkLoad(this.level, this.chunk, false);
        NaquadahOre.tick(this.minecraft);
        assertFalse(NaquadahOre.pending(this.level, pos), "A marked chunk waits again");
        assertEquals(ore, this.ore(), "A marked chunk got ore again");
    }

    @Test
    void oldChunksWaitOnlyWhereAndWhileTheyCanGetOre() {
        final ChunkPos pos = this.chunk.getPos();
        // Three cases where an old chunk must not wait: old worlds switched off, the overworld
        // excluded by a pattern, and ore switched off between load and tick.
        NaquadahOre.use(NaquadahOreSettings.DEFAULTS.withAddOresToExistingWorlds(false));
        NaquadahOre.onChunkLoad(this.level, this.chunk, false);
        assertFalse(NaquadahOre.pending(this.level, pos), "An old chunk waits though old chunks get no ore");

        NaquadahOre.use(NaquadahOreSettings.DEFAULTS.withWorlds(List.of("*", "!minecraft:overworld")));
        NaquadahOre.onChunkLoad(this.level, this.chunk, false);
        assertFalse(NaquadahOre.pending(this.level, pos), "An old chunk waits in a world without ore");

        // Waiting, then switched off before the tick: let go, unmarked, to wait again when next loaded.
        NaquadahOre.use(NaquadahOreSettings.DEFAULTS);
        NaquadahOre.onChunkLoad(this.level, this.chunk, false);
        NaquadahOre.use(NaquadahOreSettings.DEFAULTS.withEnableNaquadahOre(false));
        NaquadahOre.tick(this.minecraft);
        assertFalse(NaquadahOre.pending(this.level, pos));
        assertFalse(this.marks.marked(pos));
        assertEquals(0, this.ore());

        // A chunk unloaded before its tick is let go too.
        NaquadahOre.use(NaquadahOreSettings.DEFAULTS);
        // Built directly rather than fetched through getChunkAt, so it stands in for a chunk the
        // level no longer holds when the tick comes.
        final LevelChunk unloaded = new LevelChunk(this.level, new ChunkPos(40, 40));
        NaquadahOre.onChunkLoad(this.level, unloaded, false);
        NaquadahOre.tick(this.minecraft);
        assertFalse(NaquadahOre.pending(this.level, unloaded.getPos()));
        assertFalse(this.marks.marked(unloaded.getPos()));
    }

    @Test
    void theMarksAreSavedWithTheWorld() {
        this.marks.mark(new ChunkPos(-3, 7));
        this.marks.mark(this.chunk.getPos());
        // Encodes the marks to JSON with the saved-data codec and decodes them back.
        final OreChunks read = OreChunks.TYPE.codec().parse(JsonOps.INSTANCE,
                OreChunks.TYPE.codec().encodeStart(JsonOps.INSTANCE, this.marks).getOrThrow()).getOrThrow();
        assertTrue(read.marked(new ChunkPos(-3, 7)) && read.marked(this.chunk.getPos()));
        // The swapped coordinates check that x and z are not confused after the round trip.
        assertFalse(read.marked(new ChunkPos(7, -3)));
    }

    @Test
    void theChunkCommandUnmarksAndGivesOre() throws CommandSyntaxException {
        final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        SGCommands.register(dispatcher);
        final CommandSourceStack server = this.minecraft.createCommandSourceStack();
        this.marks.mark(this.chunk.getPos());

        // The command returns 1 for a loaded chunk and 0 for 800 800, which isn't loaded; generate
        // also marks the chunk.
        assertEquals(1, dispatcher.execute("sgcraft ore chunk 8 8 unmark", server));
        assertFalse(this.marks.marked(this.chunk.getPos()));
        assertEquals(1, dispatcher.execute("sgcraft ore chunk 8 8 generate", server));
        assertTrue(this.marks.marked(this.chunk.getPos()));
        assertTrue(this.ore() > 0);
        assertEquals(0, dispatcher.execute("sgcraft ore chunk 800 800 generate", server), "An unloaded chunk got ore");
    }

    /// The ore in the chunk's lowest 48 layers.
    private int ore() {
        // Adds up the per-layer counts from minY through minY + 47, which covers both the stone
        // layer and the lava layer above it.
        int ore = 0;
        for (int y = this.level.getMinY(); y < this.level.getMinY() + 48; y++) {
            ore += this.ore(y);
        }
        return ore;
    }

    /**
     * Counts ore over the chunk's 16 by 16 columns at one height, so the result lies between 0 and
     * 256.
     */
    private int ore(final int y) {
        int ore = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                ore += this.level.getBlockState(this.chunk.getPos().getBlockAt(x, y, z)).is(this.ore) ? 1 : 0;
            }
        }
        return ore;
    }

    private static Block block(final String id) {
        return new Block(properties(id));
    }

    /**
     * The id is set on the properties before the block is built; Identifier.tryParse reads the
     * namespaced text.
     */
    private static BlockBehaviour.Properties properties(final String id) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.tryParse(id)));
    }
}
