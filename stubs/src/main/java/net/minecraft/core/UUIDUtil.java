// Stand-in for Minecraft's UUIDUtil (not the real game): only the members the project calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.UUID;

/** Player ids in saved data. */
public final class UUIDUtil {
    /** An id as its usual text. */
    public static final Codec<UUID> CODEC = Codec.STRING.comapFlatMap(text -> {
        // CODEC here reads and writes text; Minecraft's CODEC uses four ints.
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (final IllegalArgumentException e) {
            return DataResult.error(() -> "Not a UUID: " + text);
        }
    }, UUID::toString);

    private UUIDUtil() {
    }

    /** Ids written as their usual text, as map keys are. */
    public static final Codec<UUID> STRING_CODEC = CODEC;
}
