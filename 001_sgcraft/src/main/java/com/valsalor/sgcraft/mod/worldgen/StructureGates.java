package com.valsalor.sgcraft.mod.worldgen;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGCraft;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

/// Gates that come with structures. Swamp huts get a platform beside them and desert pyramids one on top, each by
/// the settings' chance; villages get gate plazas among their houses. The templates hold a gate spawner, which
/// builds the gate (marked generated) once the chunk runs, and a DHD holding three naquadah; a village plaza's
/// spawner also asks for a Tok'ra, who comes in the worlds [#tokraIn] lets have them.
public final class StructureGates {

    /// The kind of piece that places a gate's template by a structure.
    public static final Identifier PIECE = SGCraft.id("stargate");
    /// The templates: a platform over swamp water, and one paved for a pyramid's top.
    static final Identifier SWAMP_PLATFORM = SGCraft.id("stargate/swamp_platform");
    static final Identifier PYRAMID_TOP = SGCraft.id("stargate/desert_pyramid");
    /// The village biomes whose houses pools get a plaza, `sgcraft:stargate/village_<biome>`.
    private static final List<String> VILLAGES = List.of("plains", "desert", "savanna", "snowy", "taiga");
    /// A plaza's weight among a pool's houses, which mostly weigh 2 to 4 each.
    private static final int PLAZA_WEIGHT = 1;
    /// The templates are this many blocks across both ways, so one fits in a chunk and is built in one go.
    private static final int FOOTPRINT = 9;
    /**
     * How far the template may reach above the structure's top. The piece's box runs from the
     * structure's bottom to its top plus this.
     */
    private static final int HEIGHT = 7;
    /// Blocks of water or ground left between a swamp hut and its platform.
    private static final int GAP = 3;

    private static final StructurePieceType PIECE_TYPE = GatePiece::new;

    /**
     * Volatile so a value set while worlds generate is seen by every thread that reads it.
     */
    private static volatile boolean always;
    private static volatile double chance = SGConfig.DEFAULTS.worldgen().structureGateChance();
    private static volatile Map<Identifier, Boolean> tokraWorlds = SGConfig.DEFAULTS.worldgen().tokraWorlds();

    private StructureGates() {
    }

    /// Registers the kind of piece, so structures saved with a gate read back.
    public static void register(final BiConsumer<Identifier, StructurePieceType> registry) {
        registry.accept(PIECE, PIECE_TYPE);
    }

    /// Before the worlds load: reads the settings and adds the plazas to the village pools.
    public static void prepare(final MinecraftServer server) {
        use(SGConfig.load().worldgen());
        addPlazas(server.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL));
    }

    /// Puts the settings' chance and Tok'ra worlds in force.
    public static void use(final SGConfig.Worldgen worldgen) {
        chance = worldgen.structureGateChance();
        tokraWorlds(worldgen.tokraWorlds());
    }

    /// Whether every swamp hut and desert pyramid generated from now on gets a gate, whatever the chance.
    public static void always(final boolean always) {
        StructureGates.always = always;
    }

    /// Whether gates structures build in the world get a Tok'ra: yes unless the world is set off.
    public static boolean tokraIn(final ResourceKey<Level> world) {
        // A world not in the map gets Tok'ra.
        return tokraWorlds.getOrDefault(world.identifier(), true);
    }

    /// The worlds set on or off for Tok'ra.
    public static Map<Identifier, Boolean> tokraWorlds() {
        return tokraWorlds;
    }

    public static void tokraWorlds(final Map<Identifier, Boolean> worlds) {
        // An unmodifiable copy, so [#tokraWorlds()] can hand it out as it is. `Map.copyOf` throws
        // on a null key or value.
        tokraWorlds = Map.copyOf(worlds);
    }

    /// Called as a structure is generated: a swamp hut or a desert pyramid that found its place gets a gate piece,
    /// by chance, in a start made anew, since a start's pieces can't be changed; any other keeps its start. The draw
    /// follows the structure's chunk, so a world generates the same gates each time.
    public static StructureStart addTo(final Structure structure, final StructureStart start) {
        final boolean swamp = structure.type() == StructureType.SWAMP_HUT;
        // Reads as: neither a swamp hut nor a desert pyramid, or a start that found no place.
        if (!swamp && structure.type() != StructureType.DESERT_PYRAMID || !start.isValid()) {
            return start;
        }
        // Seeded by the chunk alone and not by the world's seed, so a hut at the same chunk in two
        // worlds draws alike.
        final RandomSource random = RandomSource.create(start.getChunkPos().pack());
        // The chance is a percentage to two places. For a chance of 2.5, draws 0 to 249 of 10,000
        // pass, 1 in 40. A chance of 100 always passes, and 0 never does.
        if (!always && random.nextInt(10_000) >= chance * 100.0) {
            return start;
        }
        // The first piece is the hut or the pyramid itself.
        final BoundingBox anchor = start.getPieces().getFirst().getBoundingBox();
        // A hut ending at x 100 gets a platform from 104, leaving 101 to 103 between. A pyramid
        // over x 0 to 20 gets one from 6 to 14, centred on 10.
        final int x = swamp ? anchor.maxX() + GAP + 1 : (anchor.minX() + anchor.maxX()) / 2 - FOOTPRINT / 2;
        final int z = swamp ? anchor.minZ() : (anchor.minZ() + anchor.maxZ()) / 2 - FOOTPRINT / 2;
        // Beside a hut the platform may only move away from it; on a pyramid it moves the least way.
        final List<StructurePiece> pieces = new ArrayList<>(start.getPieces());
        pieces.add(new GatePiece(swamp ? SWAMP_PLATFORM : PYRAMID_TOP, inOneChunk(x, swamp), inOneChunk(z, swamp),
                                 anchor.minY(), anchor.maxY() + HEIGHT));
        // The new start keeps the old one's chunk and references. Only its pieces differ.
        return new StructureStart(structure, start.getChunkPos(), start.getReferences(), new PiecesContainer(pieces));
    }

    /// Where a template meant to start at `min` starts so that it lies in one chunk: `min` itself when it fits,
    /// else the start of the next chunk (`forward`, or when that is the nearer), else as far back as makes it fit.
    static int inOneChunk(final int min, final boolean forward) {
        // `floorDiv` keeps negative positions in their own chunk: -3 is in the chunk from -16.
        final int chunk = Math.floorDiv(min, 16) * 16;
        // The last start in the chunk that leaves room for the footprint: 7 blocks in.
        final int last = chunk + 16 - FOOTPRINT;
        if (min <= last) {
            return min;
        }
        // With `min` 10 the chunk runs 0 to 15. Forward gives 16. Otherwise 16 is 6 away and 7 is
        // 3 away, so 7. A tie goes back.
        return forward || chunk + 16 - min < min - last ? chunk + 16 : last;
    }

    /// Adds each village biome's plaza to its houses pool, once.
    private static void addPlazas(final Registry<StructureTemplatePool> pools) {
        for (final String biome : VILLAGES) {
            // The game's own houses pool for the biome.
            final Identifier id = Identifier.fromNamespaceAndPath(Identifier.DEFAULT_NAMESPACE, "village/" + biome + "/houses");
            final StructureTemplatePool pool = pools.getValue(ResourceKey.create(Registries.TEMPLATE_POOL, id));
            // A data pack may take the pool away. Its villages then go without a plaza, and
            // worldgen carries on.
            if (pool == null) {
                SGCraft.LOGGER.warn("There is no village pool {}, so its villages have no gate plaza", id);
                continue;
            }
            final StructurePoolElement plaza = StructurePoolElement.legacy(SGCraft.id("stargate/village_" + biome).toString())
                    .apply(StructureTemplatePool.Projection.RIGID);
            // A pool already holding the plaza is left alone, so it isn't added again.
            if (pool.templates.contains(plaza)) {
                continue;
            }
            // A copy is built and put back, so this works whether or not the pool's own list can
            // be changed.
            final List<Pair<StructurePoolElement, Integer>> weighted = new ArrayList<>(pool.rawTemplates);
            weighted.add(Pair.of(plaza, PLAZA_WEIGHT));
            pool.rawTemplates = weighted;
            // The pool draws from `templates`, which holds each element once for each point of its
            // weight. The weighted list alone would not change the draw.
            for (int i = 0; i < PLAZA_WEIGHT; i++) {
                pool.templates.add(plaza);
            }
        }
    }

    /// A gate's template placed by a structure, within one chunk: at the height of the water or ground at its
    /// middle when that chunk generates, after the structure's own pieces there.
    static final class GatePiece extends StructurePiece {

        private final Identifier template;

        GatePiece(final Identifier template, final int x, final int z, final int minY, final int maxY) {
            // Block boxes include both ends, so a start of x gives the nine blocks x to x + 8.
            super(PIECE_TYPE, 0, new BoundingBox(x, minY, z, x + FOOTPRINT - 1, maxY, z + FOOTPRINT - 1));
            this.template = template;
        }

        /// Reads a saved piece back.
        GatePiece(final StructurePieceSerializationContext context, final CompoundTag tag) {
            // A piece saved without a template becomes a swamp platform. Missing numbers read as
            // 0.
            this(Objects.requireNonNullElse(Identifier.tryParse(tag.getStringOr("template", "")), SWAMP_PLATFORM), tag.getIntOr("x", 0),
                 tag.getIntOr("z", 0), tag.getIntOr("min_y", 0), tag.getIntOr("max_y", 0));
        }

        @Override
        protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
            tag.putString("template", this.template.toString());
            // The box's corners are what the reading constructor takes as `x`, `z`, `min_y` and
            // `max_y`.
            tag.putInt("x", this.boundingBox.minX());
            tag.putInt("z", this.boundingBox.minZ());
            tag.putInt("min_y", this.boundingBox.minY());
            tag.putInt("max_y", this.boundingBox.maxY());
        }

        @Override
        public void postProcess(final WorldGenLevel level, final StructureManager structureManager, final ChunkGenerator generator,
                                final RandomSource random, final BoundingBox chunkBox, final ChunkPos chunkPos, final BlockPos pivot) {
            final int middleX = this.boundingBox.minX() + FOOTPRINT / 2;
            final int middleZ = this.boundingBox.minZ() + FOOTPRINT / 2;
            // Only the chunk holding the middle builds the template, so it is placed once even if
            // the piece is handed to other chunks.
            if (!chunkBox.isInside(middleX, chunkBox.minY(), middleZ)) {
                return;
            }
            // The heightmap counts water and skips leaves, so a swamp platform sits on the water
            // and a pyramid's on its top.
            final BlockPos origin = new BlockPos(this.boundingBox.minX(),
                                                 level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, middleX, middleZ),
                                                 this.boundingBox.minZ());
            // Limited to the chunk being generated, so no block lands in a chunk that isn't ready.
            level.getLevel().getStructureTemplateManager().getOrCreate(this.template)
                    .placeInWorld(level, origin, origin, new StructurePlaceSettings().setBoundingBox(chunkBox), random,
                                  Block.UPDATE_CLIENTS);
        }
    }
}
