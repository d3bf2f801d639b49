// Stand-in for Minecraft's ValueOutput (not the real game): only the members the project calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Where a block entity writes what it saves. */
public interface ValueOutput {

    <T> void store(String key, Codec<T> codec, T value);

    /** A group of values saved under {@code key}; here its keys go into this output under the name. */
    default ValueOutput child(final String key) {
        final ValueOutput parent = this;
        return new ValueOutput() {
            @Override
            public <T> void store(final String inner, final Codec<T> codec, final T value) {
                parent.store(key + "/" + inner, codec, value);
            }
        };
    }
}
