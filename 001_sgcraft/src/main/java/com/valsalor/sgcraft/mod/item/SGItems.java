/*
 * Builds every SGCraft item as the class initializes and records each one in an insertion-ordered
 * map under its id. Field initializers and static blocks run top to bottom, so their order in the
 * source fixes both the registration order and the creative tab's order. Items made in a static
 * block have no field and are reached only through the map. `register` and `tabItems` both walk
 * that same map. The class reads `SGBlocks` fields while it initializes, so it must not initialize
 * before those blocks exist.
 */
package com.valsalor.sgcraft.mod.item;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.power.BatteryTopUpRecipe;
import com.valsalor.sgcraft.mod.rings.RingRemoteItem;
import com.valsalor.sgcraft.mod.tool.ToolItem;
import com.valsalor.sgcraft.mod.zat.ZatItem;
import com.valsalor.sgcraft.mod.zpm.ZpmItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;

/// SGCraft's items, each made under its id as the class loads (during item registration, after the blocks), in the
/// order the creative tab shows them. Upgrades are fitted by the gate's blocks (see `GateUpgrade`); items whose areas
/// give them behaviour are plain items until their classes exist.
public final class SGItems {

    /**
     * Keeps declaration order. If an id is put a second time, the later item replaces the earlier
     * one but stays at the first position, and the earlier item is never registered.
     */
    private static final Map<Identifier, Item> ITEMS = new LinkedHashMap<>();

    // Blocks that players place
    public static final Item STARGATE_CHEVRON = blockItem("stargate_chevron", SGBlocks.STARGATE_CHEVRON);

    static {
        // These block items are registered and shown in the tab, but no field holds them. Code
        // that needs one must look it up by its id.
        blockItem("stargate_base", SGBlocks.STARGATE_BASE);
        blockItem("stargate_ring", SGBlocks.STARGATE_RING);
        blockItem("supergate_base", SGBlocks.SUPERGATE_BASE);
        blockItem("supergate_ring", SGBlocks.SUPERGATE_RING);
        blockItem("dhd", SGBlocks.DHD);
        blockItem("milky_way_spawner", SGBlocks.MILKY_WAY_SPAWNER);
        blockItem("pegasus_spawner", SGBlocks.PEGASUS_SPAWNER);
        blockItem("universe_spawner", SGBlocks.UNIVERSE_SPAWNER);
        blockItem("milky_way_supergate_spawner", SGBlocks.MILKY_WAY_SUPERGATE_SPAWNER);
        blockItem("pegasus_supergate_spawner", SGBlocks.PEGASUS_SUPERGATE_SPAWNER);
        blockItem("universe_supergate_spawner", SGBlocks.UNIVERSE_SUPERGATE_SPAWNER);
        blockItem("ori_supergate_spawner", SGBlocks.ORI_SUPERGATE_SPAWNER);
    }

    static {
        blockItem("ring_platform", SGBlocks.RING_PLATFORM);
        blockItem("ring_platform_ceiling", SGBlocks.RING_PLATFORM_CEILING);
        blockItem("ring_panel", SGBlocks.RING_PANEL);
        blockItem("shield_console", SGBlocks.SHIELD_CONSOLE);
        blockItem("city_shield_generator", SGBlocks.CITY_SHIELD_GENERATOR);
        blockItem("asgard_obelisk", SGBlocks.ASGARD_OBELISK);
        blockItem("asgard_obelisk_knotwork", SGBlocks.ASGARD_OBELISK_KNOTWORK);
    }

    // Naquadah: fuel for DHDs and generators, and its refined forms
    public static final Item NAQUADAH = item("naquadah", Item::new);
    public static final Item NAQUADAH_INGOT = item("naquadah_ingot", Item::new);
    public static final Item NAQUADAH_BLOCK = blockItem("naquadah_block", SGBlocks.NAQUADAH_BLOCK);
    public static final Item NAQUADAH_ORE = blockItem("naquadah_ore", SGBlocks.NAQUADAH_ORE);
    public static final Item CORE_CRYSTAL = item("core_crystal", Item::new);
    public static final Item CONTROLLER_CRYSTAL = item("controller_crystal", Item::new);

    // Gate upgrades
    public static final Item CHEVRON_UPGRADE = item("chevron_upgrade", Item::new);
    public static final Item IRIS_UPGRADE = item("iris_upgrade", Item::new);
    public static final Item SHIELD_UPGRADE = item("shield_upgrade", Item::new);
    public static final Item PEGASUS_UPGRADE = item("pegasus_upgrade", Item::new);
    public static final Item UNIVERSE_UPGRADE = item("universe_upgrade", Item::new);

    // Tools and devices
    public static final Item PDD = item("pdd", properties -> new ToolItem(properties.stacksTo(1), ToolItem.Tool.PDD));
    public static final Item GDO = item("gdo", properties -> new ToolItem(properties.stacksTo(1), ToolItem.Tool.GDO));
    public static final Item CONFIGURATOR = item("configurator", properties -> new ToolItem(properties.stacksTo(1), ToolItem.Tool.CONFIGURATOR));
    public static final Item GATE_CONTROL_TABLET = item("gate_control_tablet",
            properties -> new ToolItem(properties.stacksTo(1), ToolItem.Tool.TABLET));
    public static final Item EXPLORER = item("explorer", properties -> new ToolItem(properties.stacksTo(1), ToolItem.Tool.EXPLORER));
    /**
     * A plain single-stack item, with no behaviour of its own here.
     */
    public static final Item TOLLAN_PHASE_SHIFT_DEVICE = item("tollan_phase_shift_device", properties -> new Item(properties.stacksTo(1)));
    public static final Item RING_REMOTE = item("ring_remote", properties -> new RingRemoteItem(properties.stacksTo(1)));
    /**
     * `tabItems` checks this field by identity to add a charged copy after it.
     */
    public static final Item BATTERY = item("battery", properties -> new BatteryItem(properties.stacksTo(1)));
    public static final Item MALP = item("malp", properties -> new MalpItem(properties.stacksTo(1)));
    public static final Item MALP_TABLET = item("malp_tablet", properties -> new MalpTabletItem(properties.stacksTo(1)));
    public static final Item MALP_CONSOLE = blockItem("malp_console", SGBlocks.MALP_CONSOLE);
    public static final Item ZAT = item("zat", properties -> new ZatItem(properties.stacksTo(1)));

    // Dialing computers
    public static final Item DIALING_COMPUTER = item("dialing_computer", properties -> new BlockItem(SGBlocks.DIALING_COMPUTER, properties));
    public static final Item OFFICE_CHAIR = item("office_chair", properties -> new BlockItem(SGBlocks.OFFICE_CHAIR, properties));

    // Energy devices
    static {
        blockItem("power_unit", SGBlocks.POWER_UNIT);
        blockItem("battery_charger", SGBlocks.BATTERY_CHARGER);
        blockItem("naquadah_generator_mk1", SGBlocks.NAQUADAH_GENERATOR_MK1);
        blockItem("naquadah_generator_mk2", SGBlocks.NAQUADAH_GENERATOR_MK2);
        blockItem("zpm_console", SGBlocks.ZPM_CONSOLE);
        blockItem("zpm_hub", SGBlocks.ZPM_HUB);
        blockItem("energy_converter", SGBlocks.ENERGY_CONVERTER);
    }

    /**
     * Declared after the energy devices' static block, so it follows them in the tab.
     */
    public static final Item ZPM = item("zpm", properties -> new ZpmItem(properties.stacksTo(1)));

    private SGItems() {
    }

    /// Registers every item under its id.
    public static void register(final BiConsumer<Identifier, Item> registry) {
        // Hands each id and item to the registry in declaration order.
        ITEMS.forEach(registry);
    }

    /// Registers the serializers of SGCraft's recipes: topping a battery up with naquadah, `sgcraft:battery_top_up`.
    public static void registerRecipeSerializers(final BiConsumer<Identifier, RecipeSerializer<?>> registry) {
        registry.accept(SGCraft.id("battery_top_up"), BatteryTopUpRecipe.SERIALIZER);
    }

    public static ResourceKey<CreativeModeTab> tabKey() {
        // The tab's key in the creative-tab registry, with the mod id used as the path under
        // `SGCraft.id`.
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, SGCraft.id(SGCraft.MOD_ID));
    }

    public static Component tabTitle() {
        // The language files must define `itemGroup.` followed by the mod id, or the raw key is
        // shown.
        return Component.translatable("itemGroup." + SGCraft.MOD_ID);
    }

    /// What the creative tab shows: one of each item, in order, and a full battery after the empty one.
    public static List<ItemStack> tabItems() {
        final List<ItemStack> stacks = new ArrayList<>();
        // Every call builds fresh stacks, so callers never share stack instances.
        for (final Item item : ITEMS.values()) {
            stacks.add(new ItemStack(item));
            if (item == BATTERY) {
                final ItemStack full = new ItemStack(item);
                // A second battery stack, set to `BatteryItem.capacity()`, goes right after the
                // empty one.
                BatteryItem.setEnergy(full, BatteryItem.capacity());
                stacks.add(full);
            }
        }
        // Callers can't add to or reorder the list.
        return Collections.unmodifiableList(stacks);
    }

    /// The item that places `block`, under the block's id.
    private static Item blockItem(final String path, final Block block) {
        // `useBlockDescriptionPrefix` names the item with the block's translation key.
        return item(path, properties -> new BlockItem(block, properties.useBlockDescriptionPrefix()));
    }

    private static <T extends Item> T item(final String path, final Function<Item.Properties, T> factory) {
        final Identifier id = SGCraft.id(path);
        // The properties carry the item's registry key before the factory runs, because the item
        // is built from them.
        final T item = factory.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)));
        ITEMS.put(id, item);
        return item;
    }
}
