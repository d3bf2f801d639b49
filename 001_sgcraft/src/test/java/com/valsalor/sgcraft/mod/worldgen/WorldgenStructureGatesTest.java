/*
 * Checks how StructureGates adds a gate piece to generated structures. addTo copies a start's
 * pieces into a new start with the gate piece appended, placed beside a swamp hut or on top of a
 * desert pyramid, and always inside one chunk. Whether a gate comes is decided by the configured
 * chance unless always(true) forces one. prepare reads the Tok'ra worlds from the config file and
 * adds a plaza to the plains village houses pool only once. StructureGates keeps its flag and
 * settings in static state, so reset puts both back after each test.
 */
package com.valsalor.sgcraft.mod.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.TestPlatform;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/// Which structures get gates, where the gate goes, and which worlds' gates get a Tok'ra.
class WorldgenStructureGatesTest {

    /**
     * Puts StructureGates' shared flag and settings back so a forced gate or zero chance doesn't
     * leak into the next test.
     */
    @AfterEach
    void reset() {
        StructureGates.always(false);
        StructureGates.use(SGConfig.DEFAULTS.worldgen());
    }

    @Test
    void aSwampHutGetsAPlatformBesideItAndAPyramidOneOnTop() {
        StructureGates.always(true);
        // The hut ends at x 104; a platform 3 blocks on would cross into the next chunk, so it starts there.
        final BoundingBox hut = new BoundingBox(98, 64, 196, 104, 72, 204);
        final BoundingBox platform = gate(StructureType.SWAMP_HUT, hut);
        assertEquals(112, platform.minX(), "The platform didn't move on to the next chunk, away from the hut");
        assertEquals(196, platform.minZ(), "The platform isn't level with the hut");
        inOneChunk(platform);

        // The pyramid is centred on x 0 and z 40, so the gate's centre must be within 8 blocks of
        // that point on each axis.
        final BoundingBox pyramid = new BoundingBox(-10, 64, 30, 10, 78, 50);
        final BoundingBox top = gate(StructureType.DESERT_PYRAMID, pyramid);
        inOneChunk(top);
        final int middleX = (top.minX() + top.maxX()) / 2;
        final int middleZ = (top.minZ() + top.maxZ()) / 2;
        assertTrue(Math.abs(middleX) <= 8 && Math.abs(middleZ - 40) <= 8, "The gate isn't on the pyramid: " + top);
    }

    /// A start's pieces can't be changed: the gate comes in a new start holding them.
    @Test
    void theGatePieceComesInANewStartAfterTheStructuresPieces() {
        StructureGates.always(true);
        final StructureStart start = start(StructureType.SWAMP_HUT, new BoundingBox(0, 64, 0, 6, 72, 8));
        // addTo gives back a new start; the original must keep its single piece.
        final StructureStart gated = StructureGates.addTo(new Structure(StructureType.SWAMP_HUT), start);
        assertEquals(1, start.getPieces().size(), "The structure's own start changed");
        assertEquals(start.getPieces().getFirst(), gated.getPieces().getFirst());
        assertInstanceOf(StructureGates.GatePiece.class, gated.getPieces().getLast());
        // The new start must keep the original chunk and reference count so that it replaces the
        // original where it was.
        assertEquals(start.getChunkPos(), gated.getChunkPos());
        assertEquals(start.getReferences(), gated.getReferences());
    }

    @Test
    void theChanceDecidesUnlessEveryStructureGetsAGate() {
        final BoundingBox hut = new BoundingBox(0, 64, 0, 6, 72, 8);
        // A chance of 0.0 never adds a gate, always(true) overrides it, and 100.0 always adds one,
        // so each case has a fixed outcome.
        StructureGates.use(chance(0.0));
        assertEquals(1, generate(StructureType.SWAMP_HUT, hut).getPieces().size(), "A gate came at no chance");
        StructureGates.always(true);
        assertEquals(2, generate(StructureType.SWAMP_HUT, hut).getPieces().size());
        StructureGates.always(false);
        StructureGates.use(chance(100.0));
        assertEquals(2, generate(StructureType.SWAMP_HUT, hut).getPieces().size(), "No gate came at every chance");
    }

    @Test
    void worldsSetOffHaveNoTokraAndPlazasJoinTheVillagePools(@TempDir final Path config) throws Exception {
        TestPlatform.install(config);
        // Written before the server is created, so prepare reads a config that turns off only the
        // End.
        Files.writeString(config.resolve(SGConfig.FILE_NAME), "{\"worldgen\": {\"tokra_worlds\": {\"minecraft:the_end\": false}}}");
        final MinecraftServer minecraft = new MinecraftServer();
        final Registry<StructureTemplatePool> pools = minecraft.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);
        final StructurePoolElement house = StructurePoolElement.legacy("minecraft:village/plains/houses/plains_small_house_1")
                .apply(StructureTemplatePool.Projection.RIGID);
        // The plains houses pool starts with one house of weight 2.
        Registry.register(pools, Identifier.fromNamespaceAndPath("minecraft", "village/plains/houses"),
                          new StructureTemplatePool(List.of(Pair.of(house, 2))));

        StructureGates.prepare(minecraft);
        // A second prepare must not add the plaza again; the two-template assertion below checks
        // this.
        StructureGates.prepare(minecraft);

        assertFalse(StructureGates.tokraIn(Level.END), "A world set off has Tok'ra");
        assertTrue(StructureGates.tokraIn(Level.OVERWORLD), "A world left out has no Tok'ra");
        final StructureTemplatePool plains = pools.getValue(Identifier.fromNamespaceAndPath("minecraft", "village/plains/houses"));
        assertEquals(2, plains.getTemplates().size(), "The plaza wasn't added once beside the house");
        assertTrue(plains.getTemplates().getLast().getFirst().toString().contains("sgcraft:stargate/village_plains"));
        // templates repeats each element by its weight: the house twice and the plaza once gives
        // 3, so the plaza has weight 1.
        assertEquals(3, plains.templates.size(), "The plaza can't be picked");
    }

    /// The default world generation settings with the chance given. SGConfig is set up first: it sets the section up.
    private static SGConfig.Worldgen chance(final double chance) {
        // Keeps the default ore settings and Tok'ra worlds and replaces only the chance.
        final SGConfig.Worldgen defaults = SGConfig.DEFAULTS.worldgen();
        return new SGConfig.Worldgen(defaults.naquadahOre(), chance, defaults.tokraWorlds());
    }

    /**
     * Returns the gate piece's box after checking that the start grew from one piece to two.
     */
    private static BoundingBox gate(final StructureType<?> type, final BoundingBox anchor) {
        final List<StructurePiece> pieces = generate(type, anchor).getPieces();
        assertEquals(2, pieces.size(), "No gate piece was added");
        return pieces.getLast().getBoundingBox();
    }

    private static StructureStart generate(final StructureType<?> type, final BoundingBox anchor) {
        return StructureGates.addTo(new Structure(type), start(type, anchor));
    }

    private static StructureStart start(final StructureType<?> type, final BoundingBox anchor) {
        // The chunk comes from the anchor's minimum corner; >> 4 divides by 16 rounding down, so x
        // -10 gives chunk -1. The reference count is 1.
        return new StructureStart(new Structure(type), new ChunkPos(anchor.minX() >> 4, anchor.minZ() >> 4), 1,
                                  new PiecesContainer(List.of(new Anchor(anchor))));
    }

    private static void inOneChunk(final BoundingBox box) {
        // Min and max corners must fall in the same chunk on both x and z.
        assertTrue(box.minX() >> 4 == box.maxX() >> 4 && box.minZ() >> 4 == box.maxZ() >> 4, "Not in one chunk: " + box);
    }

    /// The structure's own piece, which builds nothing here.
    private static final class Anchor extends StructurePiece {

        Anchor(final BoundingBox box) {
            // The piece type's loader returns null, and neither method below saves or places
            // anything; the piece only carries a bounding box.
            super((context, tag) -> null, 0, box);
        }

        @Override
        protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
        }

        @Override
        public void postProcess(final WorldGenLevel level, final StructureManager structureManager, final ChunkGenerator generator,
                                final RandomSource random, final BoundingBox chunkBox, final ChunkPos chunkPos, final BlockPos pivot) {
        }
    }
}
