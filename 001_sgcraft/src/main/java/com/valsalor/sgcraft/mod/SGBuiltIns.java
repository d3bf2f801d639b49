package com.valsalor.sgcraft.mod;

import com.valsalor.sgcraft.api.address.AddressReach;
import com.valsalor.sgcraft.api.energy.EnergyBridge;
import com.valsalor.sgcraft.api.addressbook.AddressBookProvider;
import com.valsalor.sgcraft.api.energy.EnergySourceProvider;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateProperty;
import com.valsalor.sgcraft.api.gate.IrisType;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.mod.address.GridReach;
import com.valsalor.sgcraft.mod.addressbook.ItemAddressBook;
import com.valsalor.sgcraft.mod.dhd.DhdFuelMenu;
import com.valsalor.sgcraft.mod.dhd.DhdPowerProvider;
import com.valsalor.sgcraft.mod.gate.GateBaseMenu;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.generator.GeneratorPowerProvider;
import com.valsalor.sgcraft.mod.generator.NaquadahGeneratorMenu;
import com.valsalor.sgcraft.mod.malp.MalpMenu;
import com.valsalor.sgcraft.mod.power.BatteryChargerMenu;
import com.valsalor.sgcraft.mod.power.FeBridge;
import com.valsalor.sgcraft.mod.power.PowerUnitMenu;
import com.valsalor.sgcraft.mod.power.PowerUnitPowerProvider;
import com.valsalor.sgcraft.mod.rings.RingPlatformMenu;
import com.valsalor.sgcraft.mod.shield.CityShieldMenu;
import com.valsalor.sgcraft.mod.zpm.ZpmMenu;
import com.valsalor.sgcraft.mod.zpm.ZpmSources;

import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;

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
        // The list comes from GateProperties, so a property added there is registered without
        // changes here.
        for (final GateProperty<?> property : GateProperties.all()) {
            // Each property goes under its own id, so its registry key and property.id() agree.
            registry.accept(property.id(), property);
        }
    }

    /**
     * Each value goes under the key IrisTypes gives it, so a lookup by IrisTypes.METAL or SHIELD
     * finds these values.
     */
    public static void registerIrisTypes(final BiConsumer<Identifier, IrisType> registry) {
        registry.accept(IrisTypes.METAL.identifier(), METAL_IRIS);
        registry.accept(IrisTypes.SHIELD.identifier(), SHIELD);
    }

    /// What finds the energy that feeds gates: their DHDs' naquadah, `sgcraft:dhd`; the power units, generators and
    /// ZPMs around them, `sgcraft:power_unit`, `sgcraft:naquadah_generator` and `sgcraft:zpm`.
    public static void registerEnergySources(final BiConsumer<Identifier, EnergySourceProvider> registry) {
        // The same ids appear in registerMenus, but these are energy source providers, a different
        // registry, so they don't clash.
        registry.accept(SGCraft.id("dhd"), new DhdPowerProvider());
        registry.accept(SGCraft.id("power_unit"), new PowerUnitPowerProvider());
        registry.accept(SGCraft.id("naquadah_generator"), new GeneratorPowerProvider());
        registry.accept(SGCraft.id("zpm"), new ZpmSources());
    }

    /// What reaches other mods' energy: FE, `sgcraft:fe`.
    public static void registerEnergyBridges(final BiConsumer<Identifier, EnergyBridge> registry) {
        registry.accept(SGCraft.id("fe"), new FeBridge());
    }

    /// The address books items hold: a PDD's, `sgcraft:pdd`.
    public static void registerAddressBooks(final BiConsumer<Identifier, AddressBookProvider> registry) {
        // Only a PDD stack has a book here, read from the stack itself; any other stack gives
        // empty.
        registry.accept(SGCraft.id("pdd"), stack -> stack.is(SGItems.PDD) ? Optional.of(ItemAddressBook.of(stack)) : Optional.empty());
    }

    /// The screens of SGCraft's blocks, each under its block's id.
    public static void registerMenus(final BiConsumer<Identifier, MenuType<?>> registry) {
        registry.accept(SGCraft.id("stargate_base"), GateBaseMenu.TYPE);
        registry.accept(SGCraft.id("dhd"), DhdFuelMenu.TYPE);
        registry.accept(SGCraft.id("ring_platform"), RingPlatformMenu.TYPE);
        registry.accept(SGCraft.id("malp"), MalpMenu.TYPE);
        registry.accept(SGCraft.id("power_unit"), PowerUnitMenu.TYPE);
        registry.accept(SGCraft.id("battery_charger"), BatteryChargerMenu.TYPE);
        registry.accept(SGCraft.id("naquadah_generator"), NaquadahGeneratorMenu.TYPE);
        // The ZPM console and the hub share ZpmMenu but are two menu types, SINGLE and HUB.
        registry.accept(SGCraft.id("zpm_console"), ZpmMenu.SINGLE);
        registry.accept(SGCraft.id("zpm_hub"), ZpmMenu.HUB);
        registry.accept(SGCraft.id("city_shield_generator"), CityShieldMenu.TYPE);
    }
}
