// Stand-in for Minecraft's ValueInput (not the real game): only the members the project calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

/** What a block entity reads its saved values from. */
public interface ValueInput {

    /** The value under {@code key}; empty when there is none or it doesn't read. */
    <T> Optional<T> read(String key, Codec<T> codec);

    /** The values saved under {@code key} as a group of their own; here a view of this input's keys under the name. */
    default Optional<ValueInput> child(final String key) {
        final ValueInput parent = this;
        // This is always present here, while the game gives empty when the key holds nothing.
        return Optional.of(new ValueInput() {
            @Override
            public <T> Optional<T> read(final String inner, final Codec<T> codec) {
                return parent.read(key + "/" + inner, codec);
            }
        });
    }
}
