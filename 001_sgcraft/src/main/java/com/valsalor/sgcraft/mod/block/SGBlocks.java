/*
 * Creates every block in static initializers, in declaration order. Each one goes through block(),
 * which puts the registry key on a fresh Properties, runs the factory and stores the result in
 * BLOCKS under its id. register then replays that map in insertion order, so the field order here
 * is the registration order. Touching any field, as GateSpawnerBlock.forGate does, loads the class
 * and builds every block. The map is never cleared, so a second call to register passes the same
 * instances again.
 */
package com.valsalor.sgcraft.mod.block;

import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.generator.GeneratorMark;
import com.valsalor.sgcraft.mod.generator.NaquadahGeneratorBlock;
import com.valsalor.sgcraft.mod.obelisk.AsgardObeliskBlock;
import com.valsalor.sgcraft.mod.rings.RingPanelBlock;
import com.valsalor.sgcraft.mod.rings.RingPlatformBlock;
import com.valsalor.sgcraft.mod.shield.CityShieldBlock;
import com.valsalor.sgcraft.mod.shield.ShieldConsoleBlock;
import com.valsalor.sgcraft.mod.zpm.ZpmDevice;
import com.valsalor.sgcraft.mod.zpm.ZpmDeviceBlock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/// SGCraft's blocks, each made under its id as the class loads (during block registration).
public final class SGBlocks {

    /**
     * Must stay declared above the block fields. Static initializers run top to bottom, so if it
     * sat below them, block() would put into a null map. LinkedHashMap keeps the declaration order
     * for register.
     */
    private static final Map<Identifier, Block> BLOCKS = new LinkedHashMap<>();

    // Gates
    public static final Block STARGATE_BASE = block("stargate_base", properties -> new StargateBaseBlock(gate(properties), false));
    /**
     * Ring and chevron have the same class, flag and strength; they differ only in id.
     */
    public static final Block STARGATE_RING = block("stargate_ring", properties -> new RingBlock(gate(properties), false));
    public static final Block STARGATE_CHEVRON = block("stargate_chevron", properties -> new RingBlock(gate(properties), false));
    /**
     * The supergate parts pass true, which RingBlock's picking and the base block's own logic
     * read.
     */
    public static final Block SUPERGATE_BASE = block("supergate_base", properties -> new StargateBaseBlock(gate(properties), true));
    public static final Block SUPERGATE_RING = block("supergate_ring", properties -> new RingBlock(gate(properties), true));
    /**
     * Hardness -1 makes the horizon unbreakable by mining, and 3,600,000 matches bedrock's blast
     * resistance. Both horizon blocks skip gate().
     */
    public static final Block EVENT_HORIZON = block("event_horizon",
            properties -> new EventHorizonBlock(properties.strength(-1.0F, 3_600_000.0F)));
    public static final Block EVENT_HORIZON_LIGHT = block("event_horizon_light",
            properties -> new EventHorizonLightBlock(properties.strength(-1.0F, 3_600_000.0F)));
    /**
     * The DHD is as hard as the gate.
     */
    public static final Block DHD = block("dhd", properties -> new DhdBlock(gate(properties)));
    /**
     * The same strength gate() gives, but set directly.
     */
    public static final Block NAQUADAH_BLOCK = block("naquadah_block", properties -> new Block(properties.strength(5.0F, 6.0F)));
    public static final Block NAQUADAH_ORE = block("naquadah_ore", properties -> new Block(properties.strength(3.0F, 3.0F)));

    // Gate spawners, which build a whole gate where they are placed
    public static final Block MILKY_WAY_SPAWNER = spawner("milky_way_spawner", GateTypes.MILKY_WAY, false);
    /**
     * Each spawner pairs a gate type with a size flag. forGate searches these seven fields in this
     * order.
     */
    public static final Block PEGASUS_SPAWNER = spawner("pegasus_spawner", GateTypes.PEGASUS, false);
    public static final Block UNIVERSE_SPAWNER = spawner("universe_spawner", GateTypes.UNIVERSE, false);
    public static final Block MILKY_WAY_SUPERGATE_SPAWNER = spawner("milky_way_supergate_spawner", GateTypes.MILKY_WAY, true);
    public static final Block PEGASUS_SUPERGATE_SPAWNER = spawner("pegasus_supergate_spawner", GateTypes.PEGASUS, true);
    public static final Block UNIVERSE_SUPERGATE_SPAWNER = spawner("universe_supergate_spawner", GateTypes.UNIVERSE, true);
    /**
     * Ori has only this supergate spawner, so a standard Ori gate has no spawner.
     */
    public static final Block ORI_SUPERGATE_SPAWNER = spawner("ori_supergate_spawner", GateTypes.ORI, true);

    // Rings, shields and obelisks
    public static final Block RING_PLATFORM = block("ring_platform", properties -> new RingPlatformBlock(properties.strength(3.0F, 6.0F), false));
    /**
     * Ceiling and floor platforms share a class; the boolean tells them apart.
     */
    public static final Block RING_PLATFORM_CEILING = block("ring_platform_ceiling",
            properties -> new RingPlatformBlock(properties.strength(3.0F, 6.0F), true));
    public static final Block RING_PANEL = block("ring_panel", properties -> new RingPanelBlock(properties.strength(2.0F, 6.0F)));
    public static final Block SHIELD_CONSOLE = block("shield_console", properties -> new ShieldConsoleBlock(properties.strength(3.0F, 6.0F)));
    /**
     * 1200 is obsidian's blast resistance, far above the 6 on gate blocks.
     */
    public static final Block CITY_SHIELD_GENERATOR = block("city_shield_generator",
            properties -> new CityShieldBlock(properties.strength(5.0F, 1200.0F)));
    public static final Block ASGARD_OBELISK = block("asgard_obelisk",
            properties -> new AsgardObeliskBlock(properties.strength(5.0F, 1200.0F), "plain"));
    public static final Block ASGARD_OBELISK_KNOTWORK = block("asgard_obelisk_knotwork",
            properties -> new AsgardObeliskBlock(properties.strength(5.0F, 1200.0F), "knotwork"));

    // Dialing computers
    public static final Block DIALING_COMPUTER = block("dialing_computer",
            properties -> new DialingComputerBlock(properties.strength(3.0F, 6.0F)));
    /**
     * Softer than the machines, at 1.5 hardness and 3 resistance.
     */
    public static final Block OFFICE_CHAIR = block("office_chair", properties -> new OfficeChairBlock(properties.strength(1.5F, 3.0F)));

    // MALPs
    public static final Block MALP_CONSOLE = block("malp_console", properties -> new MalpConsoleBlock(properties.strength(3.0F, 6.0F)));

    // Energy devices
    public static final Block POWER_UNIT = block("power_unit", properties -> new PowerUnitBlock(properties.strength(3.0F, 6.0F)));
    public static final Block BATTERY_CHARGER = block("battery_charger", properties -> new BatteryChargerBlock(properties.strength(3.0F, 6.0F)));
    public static final Block NAQUADAH_GENERATOR_MK1 = block("naquadah_generator_mk1",
            properties -> new NaquadahGeneratorBlock(properties.strength(3.0F, 6.0F), GeneratorMark.ONE));
    public static final Block NAQUADAH_GENERATOR_MK2 = block("naquadah_generator_mk2",
            properties -> new NaquadahGeneratorBlock(properties.strength(3.0F, 6.0F), GeneratorMark.TWO));
    /**
     * The console and the hub share ZpmDeviceBlock; the ZpmDevice constant selects which one.
     */
    public static final Block ZPM_CONSOLE = block("zpm_console", properties -> new ZpmDeviceBlock(properties.strength(3.0F, 6.0F), ZpmDevice.CONSOLE));
    public static final Block ZPM_HUB = block("zpm_hub", properties -> new ZpmDeviceBlock(properties.strength(3.0F, 6.0F), ZpmDevice.HUB));
    public static final Block ENERGY_CONVERTER = block("energy_converter", properties -> new EnergyConverterBlock(properties.strength(3.0F, 6.0F)));

    /**
     * Only static members; the class is never instantiated.
     */
    private SGBlocks() {
    }

    /// Registers every block under its id.
    public static void register(final BiConsumer<Identifier, Block> registry) {
        // Calls the consumer once per block, in declaration order.
        BLOCKS.forEach(registry);
    }

    /// A gate's blocks: as hard as iron blocks, and proof against all but strong blasts.
    private static BlockBehaviour.Properties gate(final BlockBehaviour.Properties properties) {
        // Properties.strength returns the same builder, so callers may chain further calls on the
        // result.
        return properties.strength(5.0F, 6.0F);
    }

    private static Block spawner(final String path, final ResourceKey<GateType> type, final boolean supergate) {
        // Every spawner uses gate strength and carries its type and size into GateSpawnerBlock.
        return block(path, properties -> new GateSpawnerBlock(gate(properties), type, supergate));
    }

    private static <T extends Block> T block(final String path, final Function<BlockBehaviour.Properties, T> factory) {
        // The id comes from SGCraft.id. It is set on the properties before the factory runs,
        // because block construction needs the key already present.
        final Identifier id = SGCraft.id(path);
        final T block = factory.apply(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id)));
        // Ids are expected to be unique. A repeated path would replace the earlier map entry,
        // while the earlier field kept its own instance, which would then never be registered.
        BLOCKS.put(id, block);
        return block;
    }
}
