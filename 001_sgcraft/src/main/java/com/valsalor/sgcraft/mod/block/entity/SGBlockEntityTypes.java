/*
 * Builds every block entity type of the mod as a static field, each from a constructor reference
 * and the blocks allowed to carry it, and records it under its id as it is built. The first call
 * to register loads the class, which runs every field initializer in order, so the map is full
 * before register hands its entries to the loader's registry callback.
 */
package com.valsalor.sgcraft.mod.block.entity;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.generator.NaquadahGeneratorBlockEntity;
import com.valsalor.sgcraft.mod.obelisk.AsgardObeliskBlockEntity;
import com.valsalor.sgcraft.mod.rings.RingPlatformBlockEntity;
import com.valsalor.sgcraft.mod.shield.CityShieldBlockEntity;
import com.valsalor.sgcraft.mod.zpm.ZpmDeviceBlockEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/// The kinds of block entity SGCraft's blocks keep, each made under its id as the class loads.
public final class SGBlockEntityTypes {

    /**
     * Must stay declared above the type fields: static initializers run top to bottom, and a type
     * built before this map exists would call put on null. Insertion order keeps registration in
     * the order the fields are written.
     */
    private static final Map<Identifier, BlockEntityType<?>> TYPES = new LinkedHashMap<>();

    /**
     * One type may serve several blocks; the base of a standard gate and of a supergate both carry
     * this entity.
     */
    public static final BlockEntityType<StargateBaseBlockEntity> STARGATE_BASE = type("stargate_base",
            StargateBaseBlockEntity::new, SGBlocks.STARGATE_BASE, SGBlocks.SUPERGATE_BASE);
    public static final BlockEntityType<DhdBlockEntity> DHD = type("dhd", DhdBlockEntity::new, SGBlocks.DHD);
    /**
     * All seven spawner blocks share one type, so each of them holds a GateSpawnerBlockEntity.
     */
    public static final BlockEntityType<GateSpawnerBlockEntity> GATE_SPAWNER = type("gate_spawner", GateSpawnerBlockEntity::new,
            SGBlocks.MILKY_WAY_SPAWNER, SGBlocks.PEGASUS_SPAWNER, SGBlocks.UNIVERSE_SPAWNER, SGBlocks.MILKY_WAY_SUPERGATE_SPAWNER,
            SGBlocks.PEGASUS_SUPERGATE_SPAWNER, SGBlocks.UNIVERSE_SUPERGATE_SPAWNER, SGBlocks.ORI_SUPERGATE_SPAWNER);
    public static final BlockEntityType<RingPlatformBlockEntity> RING_PLATFORM = type("ring_platform",
            RingPlatformBlockEntity::new, SGBlocks.RING_PLATFORM, SGBlocks.RING_PLATFORM_CEILING);
    public static final BlockEntityType<AsgardObeliskBlockEntity> ASGARD_OBELISK = type("asgard_obelisk",
            AsgardObeliskBlockEntity::new, SGBlocks.ASGARD_OBELISK, SGBlocks.ASGARD_OBELISK_KNOTWORK);
    public static final BlockEntityType<DialingComputerBlockEntity> DIALING_COMPUTER = type("dialing_computer",
            DialingComputerBlockEntity::new, SGBlocks.DIALING_COMPUTER);
    public static final BlockEntityType<MalpConsoleBlockEntity> MALP_CONSOLE = type("malp_console", MalpConsoleBlockEntity::new,
            SGBlocks.MALP_CONSOLE);
    public static final BlockEntityType<CityShieldBlockEntity> CITY_SHIELD = type("city_shield", CityShieldBlockEntity::new,
            SGBlocks.CITY_SHIELD_GENERATOR);
    public static final BlockEntityType<PowerUnitBlockEntity> POWER_UNIT = type("power_unit", PowerUnitBlockEntity::new, SGBlocks.POWER_UNIT);
    public static final BlockEntityType<BatteryChargerBlockEntity> BATTERY_CHARGER = type("battery_charger",
            BatteryChargerBlockEntity::new, SGBlocks.BATTERY_CHARGER);
    /**
     * Both generator marks share the one type and entity class.
     */
    public static final BlockEntityType<NaquadahGeneratorBlockEntity> NAQUADAH_GENERATOR = type("naquadah_generator",
            NaquadahGeneratorBlockEntity::new, SGBlocks.NAQUADAH_GENERATOR_MK1, SGBlocks.NAQUADAH_GENERATOR_MK2);
    public static final BlockEntityType<ZpmDeviceBlockEntity> ZPM_DEVICE = type("zpm_device", ZpmDeviceBlockEntity::new,
            SGBlocks.ZPM_CONSOLE, SGBlocks.ZPM_HUB);
    public static final BlockEntityType<EnergyConverterBlockEntity> ENERGY_CONVERTER = type("energy_converter",
            EnergyConverterBlockEntity::new, SGBlocks.ENERGY_CONVERTER);

    private SGBlockEntityTypes() {
    }

    /// Registers every type under its id.
    public static void register(final BiConsumer<Identifier, BlockEntityType<?>> registry) {
        // Calls the callback once per recorded id, in declaration order.
        TYPES.forEach(registry);
    }

    /**
     * The varargs blocks become the type's valid blocks, the ones whose states may hold an entity
     * of this type.
     */
    private static <T extends BlockEntity> BlockEntityType<T> type(final String path,
                                                                   final BlockEntityType.BlockEntitySupplier<T> factory,
                                                                   final Block... blocks) {
        final BlockEntityType<T> type = new BlockEntityType<>(factory, blocks);
        // An id used twice would replace the earlier entry, leaving its field holding a type that
        // is never registered.
        TYPES.put(SGCraft.id(path), type);
        return type;
    }
}
