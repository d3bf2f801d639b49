package com.valsalor.sgcraft.api.gate;

import com.valsalor.sgcraft.api.SGCraftRegistries;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/// The iris types SGCraft brings.
public final class IrisTypes {

    /// A metal iris whose plates close over the opening.
    public static final ResourceKey<IrisType> METAL = key("metal");
    /// An energy shield, raised at once, that drains the gate while up.
    public static final ResourceKey<IrisType> SHIELD = key("shield");

    private IrisTypes() {
    }

    /**
     * Every key lies in the `sgcraft` namespace of the iris type registry, e.g. `sgcraft:metal`;
     * SGBuiltIns puts its values under them.
     */
    private static ResourceKey<IrisType> key(final String path) {
        return ResourceKey.create(SGCraftRegistries.IRIS_TYPE, Identifier.fromNamespaceAndPath("sgcraft", path));
    }
}
