package com.valsalor.sgcraft.mod.view;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/// A chunk section as a remote view sends it: its blocks, biomes, block light and sky light, in few bytes. Blocks
/// and biomes are written as a palette and the indices into it, packed in as few bits as the palette needs; a light
/// layer of one level throughout takes two bytes. Positions inside a section are `x`, `y`, `z` from 0 to 15, biomes
/// `x`, `y`, `z` from 0 to 3.
public final class RemoteViewSections {

    /**
     * Positions in a section, 16 × 16 × 16; biomes are kept at quarter resolution, 4 × 4 × 4.
     */
    private static final int BLOCKS = 4096;
    private static final int BIOMES = 64;
    /**
     * Two light levels of four bits each share a byte, so a full layer takes 2048 bytes.
     */
    private static final int LIGHT_BYTES = BLOCKS / 2;
    /**
     * The first byte of a light layer: one level and nothing more, or all 4096 levels.
     */
    private static final int UNIFORM = 0;
    private static final int FULL = 1;

    private RemoteViewSections() {
    }

    /// The section `sectionY` of the chunk, with the light the engine has for it; `sky` says whether its world has
    /// sky light.
    public static byte[] encode(final LevelChunk chunk, final int sectionY, final LevelLightEngine light, final boolean sky) {
        // `sectionY` is the section's own coordinate, not its index in the chunk; the chunk turns
        // it into the index.
        final LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY));
        final BlockPos origin = SectionPos.of(chunk.getPos(), sectionY).origin();
        final LayerLightEventListener blockLight = light.getLayerListener(LightLayer.BLOCK);
        final LayerLightEventListener skyLight = light.getLayerListener(LightLayer.SKY);
        return encode(new Source() {
            @Override
            public BlockState block(final int x, final int y, final int z) {
                return section.getBlockState(x, y, z);
            }

            @Override
            public Holder<Biome> biome(final int x, final int y, final int z) {
                return section.getNoiseBiome(x, y, z);
            }

            @Override
            public int light(final LightLayer layer, final int x, final int y, final int z) {
                // Light is asked of the engine at world positions, so the in-section position is
                // offset from the section's origin.
                return (layer == LightLayer.BLOCK ? blockLight : skyLight).getLightValue(origin.offset(x, y, z));
            }
        }, sky);
    }

    /// Reads what [#encode] wrote, finding its biomes among `registries`.
    /// @throws DecoderException when the data is cut short, or names a biome or palette entry there isn't
    public static Decoded decode(final byte[] data, final RegistryAccess registries) {
        final ByteBuf in = Unpooled.wrappedBuffer(data);
        final FriendlyByteBuf buf = new FriendlyByteBuf(in);
        try {
            // The flag is read first because it decides whether a sky layer follows the block
            // layer.
            final boolean sky = in.readBoolean();
            final List<BlockState> states = new ArrayList<>();
            final int stateCount = count(buf, BLOCKS);
            for (int i = 0; i < stateCount; i++) {
                final int id = buf.readVarInt();
                // Negative ids are turned away here, before they reach `Block.stateById`.
                if (id < 0) {
                    throw new DecoderException("Not a block state: " + id);
                }
                states.add(Block.stateById(id));
            }
            final int[] blocks = readIndices(in, BLOCKS, stateCount);
            final Registry<Biome> biomeRegistry = registries.lookupOrThrow(Registries.BIOME);
            final List<Holder<Biome>> biomes = new ArrayList<>();
            final int biomeCount = count(buf, BIOMES);
            for (int i = 0; i < biomeCount; i++) {
                // Read under the same 256-character limit the writer uses.
                final String text = buf.readUtf(256);
                final Identifier id = Identifier.tryParse(text);
                final Optional<Holder.Reference<Biome>> biome = id == null ? Optional.empty()
                        : biomeRegistry.get(ResourceKey.create(Registries.BIOME, id));
                biomes.add(biome.orElseThrow(() -> new DecoderException("Not a biome: " + text)));
            }
            final int[] biomeIndices = readIndices(in, BIOMES, biomeCount);
            final SectionLight blockLight = readLight(in);
            // A world with no sky light reads back as sky light 0 throughout.
            final SectionLight skyLight = sky ? readLight(in) : new SectionLight(null, 0);
            return new Decoded(new SectionBlocks(List.copyOf(states), blocks, List.copyOf(biomes), biomeIndices),
                               blockLight, skyLight);
        } catch (final IndexOutOfBoundsException e) {
            throw new DecoderException("A section cut short", e);
        }
    }

    /// What the encoder reads of a section, at positions inside it.
    interface Source {

        BlockState block(int x, int y, int z);

        Holder<Biome> biome(int x, int y, int z);

        int light(LightLayer layer, int x, int y, int z);
    }

    /// Writes the section the source reads; the sky's light only when `sky`.
    /// @throws IllegalArgumentException for a biome registered under no key, which no viewer could find
    static byte[] encode(final Source source, final boolean sky) {
        final ByteBuf out = Unpooled.buffer();
        final FriendlyByteBuf buf = new FriendlyByteBuf(out);
        // The order written here must match the order `decode` reads: flag, block palette, block
        // indices, biome palette, biome indices, block light, then sky light if any.
        out.writeBoolean(sky);

        final Map<BlockState, Integer> states = new LinkedHashMap<>();
        final int[] blocks = new int[BLOCKS];
        for (int i = 0; i < BLOCKS; i++) {
            // Index `i` holds `x` in its low four bits, `z` in the next four and `y` above them,
            // as `index` does; for example, 273 is x 1, z 1, y 1. A state's palette number is the
            // palette size when it first appears, so numbers follow first appearance from 0.
            blocks[i] = states.computeIfAbsent(source.block(i & 15, i >> 8, i >> 4 & 15), state -> states.size());
        }
        buf.writeVarInt(states.size());
        // States go by numeric id, which `decode` turns back with `Block.stateById`.
        states.keySet().forEach(state -> buf.writeVarInt(Block.getId(state)));
        writeIndices(out, blocks, states.size());

        final Map<ResourceKey<Biome>, Integer> biomes = new LinkedHashMap<>();
        final int[] biomeIndices = new int[BIOMES];
        for (int i = 0; i < BIOMES; i++) {
            // Biome index `i` holds `x` in bits 0–1, `z` in bits 2–3 and `y` in bits 4–5, matching
            // `getNoiseBiome`.
            final Holder<Biome> biome = source.biome(i & 3, i >> 4, i >> 2 & 3);
            final ResourceKey<Biome> key = biome.unwrapKey()
                    .orElseThrow(() -> new IllegalArgumentException("A biome under no key: " + biome));
            biomeIndices[i] = biomes.computeIfAbsent(key, k -> biomes.size());
        }
        buf.writeVarInt(biomes.size());
        // Biomes go by key name rather than by number, and the reader looks them up in its own
        // registries.
        biomes.keySet().forEach(key -> buf.writeUtf(key.identifier().toString(), 256));
        writeIndices(out, biomeIndices, biomes.size());

        writeLight(out, source, LightLayer.BLOCK);
        if (sky) {
            writeLight(out, source, LightLayer.SKY);
        }
        final byte[] data = new byte[out.readableBytes()];
        out.readBytes(data);
        return data;
    }

    /// A section read back: its blocks and biomes, and its two layers of light.
    public record Decoded(SectionBlocks blocks, SectionLight blockLight, SectionLight skyLight) {
    }

    /// The blocks and biomes of a section read back.
    public static final class SectionBlocks {

        private final List<BlockState> states;
        private final int[] blocks;
        private final List<Holder<Biome>> biomes;
        private final int[] biomeIndices;

        SectionBlocks(final List<BlockState> states, final int[] blocks, final List<Holder<Biome>> biomes,
                      final int[] biomeIndices) {
            this.states = states;
            this.blocks = blocks;
            this.biomes = biomes;
            this.biomeIndices = biomeIndices;
        }

        public BlockState getBlockState(final int x, final int y, final int z) {
            return this.states.get(this.blocks[index(x, y, z)]);
        }

        /// The biome at a quarter position: each of `x`, `y`, `z` from 0 to 3.
        public Holder<Biome> getNoiseBiome(final int x, final int y, final int z) {
            // Each coordinate is masked to 0–3, so values outside that range wrap within the
            // section instead of failing.
            return this.biomes.get(this.biomeIndices[(y & 3) << 4 | (z & 3) << 2 | x & 3]);
        }
    }

    /// One layer of a section's light read back, each level from 0 to 15.
    public static final class SectionLight {

        private final byte @Nullable [] nibbles;
        private final int uniform;

        /// Levels two to a byte, the even index in the low half; or, with no bytes, `uniform` throughout.
        SectionLight(final byte @Nullable [] nibbles, final int uniform) {
            this.nibbles = nibbles;
            this.uniform = uniform;
        }

        public int get(final int x, final int y, final int z) {
            if (this.nibbles == null) {
                return this.uniform;
            }
            final int index = index(x, y, z);
            // Bytes are signed, so the shift may sign-extend; `& 15` keeps only the wanted four
            // bits.
            return this.nibbles[index >> 1] >> ((index & 1) << 2) & 15;
        }
    }

    private static int index(final int x, final int y, final int z) {
        // Each coordinate is masked to 0–15, so values outside that range wrap within the section.
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    /// The bits each index of a palette of `size` takes: none for one entry.
    static int bits(final int size) {
        // Bits for indices 0 to size − 1: size 2 takes 1 bit, 5 takes 3, and 4096 takes 12.
        return size <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(size - 1);
    }

    private static void writeIndices(final ByteBuf out, final int[] indices, final int size) {
        final int bits = bits(size);
        // A one-entry palette writes no indices at all; the reader fills every index with 0.
        if (bits == 0) {
            return;
        }
        // An index never spans two longs, and the leftover high bits of each long go unused. For
        // example, 3 bits fit 21 indices to a long, so 4096 indices take 196 longs.
        final int perLong = 64 / bits;
        final long[] packed = new long[(indices.length + perLong - 1) / perLong];
        for (int i = 0; i < indices.length; i++) {
            packed[i / perLong] |= (long) indices[i] << i % perLong * bits;
        }
        for (final long word : packed) {
            out.writeLong(word);
        }
    }

    private static int[] readIndices(final ByteBuf in, final int count, final int size) {
        final int bits = bits(size);
        final int[] indices = new int[count];
        if (bits == 0) {
            return indices;
        }
        final int perLong = 64 / bits;
        final long mask = (1L << bits) - 1L;
        long word = 0L;
        for (int i = 0; i < count; i++) {
            if (i % perLong == 0) {
                word = in.readLong();
            }
            indices[i] = (int) (word >>> i % perLong * bits & mask);
            // Bits round the palette size up, so an index can be too large: a palette of 5 in 3
            // bits allows up to 7.
            if (indices[i] >= size) {
                throw new DecoderException("Index " + indices[i] + " past a palette of " + size);
            }
        }
        return indices;
    }

    private static void writeLight(final ByteBuf out, final Source source, final LightLayer layer) {
        final byte[] nibbles = new byte[LIGHT_BYTES];
        // Levels are masked to four bits so one level can't spill into the other half of its byte.
        final int first = source.light(layer, 0, 0, 0) & 15;
        boolean uniform = true;
        for (int i = 0; i < BLOCKS; i++) {
            final int level = source.light(layer, i & 15, i >> 8, i >> 4 & 15) & 15;
            uniform &= level == first;
            // The even index goes in the low half of the byte and the odd index in the high half;
            // for example, index 3 lands in the high half of byte 1.
            nibbles[i >> 1] |= (byte) (level << ((i & 1) << 2));
        }
        // A uniform layer costs two bytes instead of 2049.
        if (uniform) {
            out.writeByte(UNIFORM);
            out.writeByte(first);
        } else {
            out.writeByte(FULL);
            out.writeBytes(nibbles);
        }
    }

    private static SectionLight readLight(final ByteBuf in) {
        // Any kind byte other than the two written is a decoding error.
        final int kind = in.readByte();
        if (kind == UNIFORM) {
            return new SectionLight(null, in.readByte() & 15);
        }
        if (kind != FULL) {
            throw new DecoderException("Not a kind of light: " + kind);
        }
        final byte[] nibbles = new byte[LIGHT_BYTES];
        in.readBytes(nibbles);
        return new SectionLight(nibbles, 0);
    }

    /// @throws DecoderException when the count is outside 1 to `max`
    private static int count(final FriendlyByteBuf buf, final int max) {
        final int count = buf.readVarInt();
        // Every section has at least one state and one biome, and a palette can't hold more
        // entries than there are positions.
        if (count < 1 || count > max) {
            throw new DecoderException("A palette of " + count);
        }
        return count;
    }
}
