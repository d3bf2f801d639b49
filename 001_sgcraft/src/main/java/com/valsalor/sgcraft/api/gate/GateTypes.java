/*
 * Gives four gate types fixed registry keys in the `sgcraft` namespace; the class holds no state
 * and can't be built.
 */
package com.valsalor.sgcraft.api.gate;

import com.valsalor.sgcraft.api.SGCraftRegistries;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/// The gate types SGCraft brings.
public final class GateTypes {

    public static final ResourceKey<GateType> MILKY_WAY = key("milky_way");
    public static final ResourceKey<GateType> PEGASUS = key("pegasus");
    public static final ResourceKey<GateType> UNIVERSE = key("universe");
    public static final ResourceKey<GateType> ORI = key("ori");

    private GateTypes() {
    }

    /**
     * Pairs the path with the `sgcraft` namespace, so `milky_way` becomes the key
     * `sgcraft:milky_way` in the gate type registry.
     */
    private static ResourceKey<GateType> key(final String path) {
        return ResourceKey.create(SGCraftRegistries.GATE_TYPE, Identifier.fromNamespaceAndPath("sgcraft", path));
    }
}
