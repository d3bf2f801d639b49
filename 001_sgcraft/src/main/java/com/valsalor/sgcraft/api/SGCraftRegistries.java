/*
 * Holds the keys of SGCraft's registries, each named in the sgcraft namespace by the private key
 * helper.
 */
package com.valsalor.sgcraft.api;

import com.valsalor.sgcraft.api.address.AddressReach;
import com.valsalor.sgcraft.api.addressbook.AddressBookProvider;
import com.valsalor.sgcraft.api.energy.EnergyBridge;
import com.valsalor.sgcraft.api.energy.EnergySourceProvider;
import com.valsalor.sgcraft.api.gate.GateProperty;
import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.IrisType;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/// The registries SGCraft adds; other mods register their own entries into them.
public final class SGCraftRegistries {

    /**
     * The path given to key becomes the registry name, so this one is sgcraft:gate_type;
     * GATE_PROPERTY holds properties of any value type, hence its wildcard.
     */
    public static final ResourceKey<Registry<GateType>> GATE_TYPE = key("gate_type");
    public static final ResourceKey<Registry<GateProperty<?>>> GATE_PROPERTY = key("gate_property");
    public static final ResourceKey<Registry<IrisType>> IRIS_TYPE = key("iris_type");
    public static final ResourceKey<Registry<AddressReach>> ADDRESS_REACH = key("address_reach");
    public static final ResourceKey<Registry<AddressBookProvider>> ADDRESS_BOOK_PROVIDER = key("address_book_provider");
    public static final ResourceKey<Registry<EnergySourceProvider>> ENERGY_SOURCE_PROVIDER = key("energy_source_provider");
    public static final ResourceKey<Registry<EnergyBridge>> ENERGY_BRIDGE = key("energy_bridge");

    /**
     * Only constants live here, so the class is never instantiated.
     */
    private SGCraftRegistries() {
    }

    /**
     * T is inferred from the field being assigned, so this one helper serves every element type.
     */
    private static <T> ResourceKey<Registry<T>> key(final String path) {
        return ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("sgcraft", path));
    }
}
