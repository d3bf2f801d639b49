/*
 * Registers SGItems into a map to check that every id is used once and under the mod's namespace.
 * It checks that the creative tab lists the registered items in registration order, with the
 * battery shown empty and then full. It also checks that every data component has a codec for
 * saving.
 */
package com.valsalor.sgcraft.mod.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.SGCraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/// The items and their values go into the game's registries under SGCraft's ids, and the creative tab shows each item.
class ItemRegistrationTest {

    @Test
    void everyItemIsRegisteredOnceAndTheTabShowsEachInOrder() {
        final Map<Identifier, Item> registered = new LinkedHashMap<>();
        // The map keeps registration order. A non-null result from put means an id came twice, and
        // the message is built only when the check fails.
        SGItems.register((id, item) -> assertNull(registered.put(id, item), () -> id + " registered twice"));
        assertEquals(SGItems.NAQUADAH, registered.get(SGCraft.id("naquadah")));
        assertEquals(SGItems.CHEVRON_UPGRADE, registered.get(SGCraft.id("chevron_upgrade")));
        assertTrue(registered.keySet().stream().allMatch(id -> id.getNamespace().equals(SGCraft.MOD_ID)));
        final List<ItemStack> tab = SGItems.tabItems();
        // distinct is needed because the tab may show an item in more than one stack, as it does
        // with the battery.
        assertEquals(List.copyOf(registered.values()), tab.stream().map(ItemStack::getItem).distinct().toList());
        // The tab's first battery stack holds no energy, and the stack right after it holds the
        // full capacity.
        final int battery = tab.indexOf(tab.stream().filter(stack -> stack.is(SGItems.BATTERY)).findFirst().orElseThrow());
        assertEquals(0.0, BatteryItem.energy(tab.get(battery)));
        assertEquals(BatteryItem.capacity(), BatteryItem.energy(tab.get(battery + 1)), "a full battery follows");
    }

    @Test
    void everyItemValueIsSavedWithTheItem() {
        final Map<Identifier, DataComponentType<?>> registered = new LinkedHashMap<>();
        SGDataComponents.register(registered::put);
        assertEquals(SGDataComponents.ENERGY, registered.get(SGCraft.id("energy")));
        assertTrue(registered.values().stream().allMatch(type -> type.codec() != null));
    }
}
