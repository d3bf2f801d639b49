// Stand-in for Minecraft's StreamCodec (not the real game): only the members the project calls.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** Writes values of {@code V} to a buffer {@code B} and reads them back. */
public interface StreamCodec<B, V> {

    V decode(B buffer);

    void encode(B buffer, V value);

    /** A codec whose values write themselves and are read back by a constructor. */
    static <B, V> StreamCodec<B, V> ofMember(final BiConsumer<V, B> encoder, final Function<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(final B buffer) {
                return decoder.apply(buffer);
            }

            @Override
            public void encode(final B buffer, final V value) {
                encoder.accept(value, buffer);
            }
        };
    }
}
