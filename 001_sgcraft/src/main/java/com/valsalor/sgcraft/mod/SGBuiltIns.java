package com.valsalor.sgcraft.mod;

import com.valsalor.sgcraft.api.address.AddressReach;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateProperty;
import com.valsalor.sgcraft.api.gate.IrisType;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.mod.address.GridReach;

import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;

/// What SGCraft puts into its own registries.
public final class SGBuiltIns {

    /// The metal iris: its plates take a second to close or open, and cost nothing.
    public static final IrisType METAL_IRIS = new IrisType(20, 0L);
    /// The shield: up or down almost at once, and it drains the gate while up.
    public static final IrisType SHIELD = new IrisType(2, 2L);

    private SGBuiltIns() {
    }

    /// The grid layout of addresses, `sgcraft:grid`.
    public static void registerReaches(final BiConsumer<Identifier, AddressReach> registry) {
        registry.accept(SGCraft.id("grid"), GridReach.REACH);
    }

    /// Every gate property, under its id.
    public static void registerProperties(final BiConsumer<Identifier, GateProperty<?>> registry) {
        for (final GateProperty<?> property : GateProperties.all()) {
            registry.accept(property.id(), property);
        }
    }

    public static void registerIrisTypes(final BiConsumer<Identifier, IrisType> registry) {
        registry.accept(IrisTypes.METAL.identifier(), METAL_IRIS);
        registry.accept(IrisTypes.SHIELD.identifier(), SHIELD);
    }
}
