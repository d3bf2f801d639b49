package com.valsalor.sgcraft.api.access;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

/// What a player may do with a gate they don't own. The owner, operators and the server hold all of them.
public enum GateRight {
    /// Dial out and travel.
    USE,
    /// Open and close the iris.
    IRIS,
    /// Change the gate's ordinary settings.
    CONFIGURE;

    /// Written as `sgcraft:use`, `sgcraft:iris` and `sgcraft:configure`.
    public static final Codec<GateRight> CODEC = Codec.STRING.comapFlatMap(GateRight::parse, GateRight::id);

    /**
     * The id follows the constant's name, so renaming a constant changes what is written and stops
     * saved ids reading back.
     */
    public String id() {
        return "sgcraft:" + this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Ids match exactly, with the same case and the sgcraft namespace.
     */
    private static DataResult<GateRight> parse(final String id) {
        for (final GateRight right : values()) {
            if (right.id().equals(id)) {
                return DataResult.success(right);
            }
        }
        return DataResult.error(() -> "No gate right " + id);
    }
}
