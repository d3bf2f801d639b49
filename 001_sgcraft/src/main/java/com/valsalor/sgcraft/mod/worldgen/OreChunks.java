package com.valsalor.sgcraft.mod.worldgen;

import com.valsalor.sgcraft.mod.SGCraft;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/// The chunks of a world that have had their naquadah ore: generated with it, or given it later. A marked chunk
/// is never given ore again.
public final class OreChunks extends SavedData {

    /**
     * Saved as a list of packed chunk positions, in no fixed order.
     */
    private static final Codec<OreChunks> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.listOf().fieldOf("chunks").forGetter(chunks -> new ArrayList<>(chunks.marked))
    ).apply(instance, OreChunks::new));

    /**
     * A world with no saved marks yet starts with none.
     */
    public static final SavedDataType<OreChunks> TYPE = new SavedDataType<>(SGCraft.id("ore_chunks"), OreChunks::new, CODEC);

    private final LongSet marked;

    private OreChunks() {
        this(List.of());
    }

    private OreChunks(final List<Long> marked) {
        // A position listed twice in the file is kept once.
        this.marked = new LongOpenHashSet(marked);
    }

    /// The world's marks.
    public static OreChunks of(final ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean marked(final ChunkPos chunk) {
        // `pack` puts a chunk's x and z into one long, so a set of longs holds the marks.
        return this.marked.contains(chunk.pack());
    }

    public void mark(final ChunkPos chunk) {
        // Only a change marks the data dirty, so marking a chunk twice doesn't save the world's
        // data again.
        if (this.marked.add(chunk.pack())) {
            this.setDirty();
        }
    }

    /// Takes the mark away, so the chunk is given ore on its next load as if it were older than the mod.
    public void unmark(final ChunkPos chunk) {
        if (this.marked.remove(chunk.pack())) {
            this.setDirty();
        }
    }
}
