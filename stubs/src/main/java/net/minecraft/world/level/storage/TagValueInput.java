// Stand-in for Minecraft's TagValueInput (not the real game): only the members the project calls.
package net.minecraft.world.level.storage;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** Reads saved values from a tag, each stored there as the JSON text its codec writes. */
public final class TagValueInput {

    private TagValueInput() {
    }

    /** An input over the tag; a value that doesn't read is reported and left out. */
    public static ValueInput create(final ProblemReporter reporter, final HolderLookup.Provider registries, final CompoundTag tag) {
        // The registries are unused here, unlike the game, which reads through them.
        return new ValueInput() {
            @Override
            public <T> Optional<T> read(final String key, final Codec<T> codec) {
                final String json = tag.getStringOr(key, null);
                if (json == null) {
                    return Optional.empty();
                }
                try {
                    return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).resultOrPartial(reporter::report);
                } catch (final JsonParseException e) {
                    reporter.report(key + ": " + e.getMessage());
                    return Optional.empty();
                }
            }
        };
    }
}
