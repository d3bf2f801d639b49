/*
 * Checks RemoteViewSections.encode and decode against hand-built sections. A Source supplies block
 * state, biome and light for each position. encode packs these into bytes with a flag for sky
 * light, and decode rebuilds a block container plus block and sky light arrays using the registry
 * given. Each test builds its own registry with just the biomes it needs, so decoding against a
 * registry that lacks one can be tested.
 */
package com.valsalor.sgcraft.mod.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.MapCodec;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.junit.jupiter.api.Test;

/// A section written for a remote view reads back as it was: blocks, biomes and both layers of light.
class RemoteViewSectionsTest {

    /// Thirty-seven kinds of block and air: a palette of 38 takes six bits an index, ten to a long with four spare.
    private static final List<BlockState> KINDS = kinds();
    /**
     * Biome keys, registered afresh by biomes() for each test.
     */
    private static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", "plains"));
    private static final ResourceKey<Biome> DESERT = ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", "desert"));

    /**
     * Air comes first, then a block with a facing property set to east, so a non-default property
     * value must survive, then plain blocks until there are 38 states. Each new Block yields a
     * distinct default state, so every entry takes its own palette index.
     */
    private static List<BlockState> kinds() {
        final List<BlockState> kinds = new ArrayList<>();
        kinds.add(Blocks.AIR.defaultBlockState());
        final Block stairs = new HorizontalDirectionalBlock(BlockBehaviour.Properties.of()) {
            @Override
            protected MapCodec<HorizontalDirectionalBlock> codec() {
                throw new UnsupportedOperationException("Not written");
            }

            @Override
            protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
                // Without FACING in the definition, the setValue call below would throw, since a
                // state can only take properties its block declares.
                builder.add(FACING);
            }
        };
        kinds.add(stairs.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
        while (kinds.size() < 38) {
            kinds.add(new Block(BlockBehaviour.Properties.of()).defaultBlockState());
        }
        return kinds;
    }

    /**
     * Registers a new Biome under each key in a fresh RegistryAccess; decode must get the same
     * access, since the holders the source returns come from it.
     */
    private static RegistryAccess biomes(final List<ResourceKey<Biome>> keys) {
        final RegistryAccess registries = new RegistryAccess();
        final Registry<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
        keys.forEach(key -> Registry.register(biomes, key.identifier(), new Biome()));
        return registries;
    }

    /// A section of many blocks, two biomes, block light varying and sky light only at the top.
    private static final class Varied implements RemoteViewSections.Source {

        private final Holder<Biome> plains;
        private final Holder<Biome> desert;

        Varied(final RegistryAccess registries) {
            // Holders are looked up once, from the registry the test will decode with.
            this.plains = registries.lookupOrThrow(Registries.BIOME).getOrThrow(PLAINS);
            this.desert = registries.lookupOrThrow(Registries.BIOME).getOrThrow(DESERT);
        }

        @Override
        public BlockState block(final int x, final int y, final int z) {
            // Coordinates run from 0 to 15, so the sum runs from 0 to 165 and the modulo spreads
            // it over all 38 kinds; for example, (1, 0, 0) gives 7 and (15, 15, 15) gives 165 mod
            // 38 = 13.
            return KINDS.get((x * 7 + y * 3 + z) % KINDS.size());
        }

        @Override
        public Holder<Biome> biome(final int x, final int y, final int z) {
            // Biome positions are quarter cells, 0 to 3 each way: plains below y 2 except in
            // column x 3, and desert everywhere else.
            return y < 2 && x != 3 ? this.plains : this.desert;
        }

        @Override
        public int light(final LightLayer layer, final int x, final int y, final int z) {
            // Block light runs through every level from 0 to 15; sky light is 15 on the top layer
            // only, so a decoder that filled the sky array uniformly would be caught.
            return layer == LightLayer.BLOCK ? (x + 2 * z + y) % 16 : y == 15 ? 15 : 0;
        }
    }

    @Test
    void aSectionReadsBackBlockForBlockWithItsBiomesAndLight() {
        final RegistryAccess registries = biomes(List.of(PLAINS, DESERT));
        final Varied section = new Varied(registries);
        // The true flag keeps sky light; with false, the next test reads the sky as 0.
        final RemoteViewSections.Decoded decoded = RemoteViewSections.decode(RemoteViewSections.encode(section, true), registries);
        // Index bits split into x low, z middle and y high: i = 0x123 gives x 3, z 2, y 1.
        for (int i = 0; i < 4096; i++) {
            final int x = i & 15;
            final int y = i >> 8;
            final int z = i >> 4 & 15;
            assertEquals(section.block(x, y, z), decoded.blocks().getBlockState(x, y, z), "block at " + x + " " + y + " " + z);
            assertEquals(section.light(LightLayer.BLOCK, x, y, z), decoded.blockLight().get(x, y, z));
            assertEquals(section.light(LightLayer.SKY, x, y, z), decoded.skyLight().get(x, y, z));
        }
        // 64 biome cells, with x in bits 0-1, z in bits 2-3 and y in bits 4-5; i = 37 gives x 1, z
        // 1, y 2.
        for (int i = 0; i < 64; i++) {
            assertEquals(section.biome(i & 3, i >> 4, i >> 2 & 3), decoded.blocks().getNoiseBiome(i & 3, i >> 4, i >> 2 & 3));
        }
    }

    @Test
    void aSectionOfOneBlockIsAFewBytesAndAWorldWithoutSkyReadsDark() {
        final RegistryAccess registries = biomes(List.of(PLAINS));
        final Holder<Biome> plains = registries.lookupOrThrow(Registries.BIOME).getOrThrow(PLAINS);
        // Index 5 is one of the plain filler blocks.
        final BlockState stone = KINDS.get(5);
        final byte[] data = RemoteViewSections.encode(new RemoteViewSections.Source() {
            @Override
            public BlockState block(final int x, final int y, final int z) {
                return stone;
            }

            @Override
            public Holder<Biome> biome(final int x, final int y, final int z) {
                return plains;
            }

            @Override
            public int light(final LightLayer layer, final int x, final int y, final int z) {
                return layer == LightLayer.BLOCK ? 7 : 15;
            }
        }, false);
        // One state, one biome and constant light leave nothing to index, so the whole section
        // fits in under 32 bytes.
        assertTrue(data.length < 32, data.length + " bytes");
        final RemoteViewSections.Decoded decoded = RemoteViewSections.decode(data, registries);
        assertEquals(stone, decoded.blocks().getBlockState(9, 4, 12));
        // Block light 7 comes back at the far corner, and sky light reads 0 although the source
        // gave 15, because encode was passed false.
        assertEquals(7, decoded.blockLight().get(15, 15, 15));
        assertEquals(0, decoded.skyLight().get(0, 15, 0));
    }

    @Test
    void dataCutShortOrNamingAnUnknownBiomeIsRefused() {
        final RegistryAccess registries = biomes(List.of(PLAINS, DESERT));
        final byte[] data = RemoteViewSections.encode(new Varied(registries), true);
        // With only half the bytes, the reader runs short partway through.
        assertThrows(DecoderException.class, () -> RemoteViewSections.decode(Arrays.copyOf(data, data.length / 2), registries));
        // The data names desert, which the second registry lacks.
        assertThrows(DecoderException.class, () -> RemoteViewSections.decode(data, biomes(List.of(PLAINS))));
    }
}
