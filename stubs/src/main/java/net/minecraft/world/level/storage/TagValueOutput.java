// Stand-in for Minecraft's TagValueOutput (not the real game): only the members the project calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** Writes values into a tag, each stored there as the JSON text its codec writes, as {@link TagValueInput} reads them. */
public final class TagValueOutput implements ValueOutput {

    private final CompoundTag tag = new CompoundTag();
    private final ProblemReporter reporter;

    private TagValueOutput(final ProblemReporter reporter) {
        this.reporter = reporter;
    }

    /** An output into a new tag; a value that doesn't write is reported and left out. */
    public static TagValueOutput createWithContext(final ProblemReporter reporter, final HolderLookup.Provider registries) {
        // The registries are unused here, unlike the game, which writes through them.
        return new TagValueOutput(reporter);
    }

    @Override
    public <T> void store(final String key, final Codec<T> codec, final T value) {
        codec.encodeStart(JsonOps.INSTANCE, value).resultOrPartial(this.reporter::report)
                .ifPresent(json -> this.tag.putString(key, json.toString()));
    }

    /** The tag written. */
    public CompoundTag buildResult() {
        return this.tag;
    }
}
