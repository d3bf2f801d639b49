package com.valsalor.sgcraft.mod.power;

import com.valsalor.sgcraft.mod.item.BatteryItem;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.malp.MalpSettings;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/// Tops a battery up with naquadah in the crafting grid: one battery that isn't full and one or more naquadah, and
/// nothing else, make the battery holding [MalpSettings#naquadahEnergy()] more for each naquadah, up to full.
public final class BatteryTopUpRecipe extends CustomRecipe {

    public static final RecipeSerializer<BatteryTopUpRecipe> SERIALIZER = new CustomRecipe.Serializer<>(BatteryTopUpRecipe::new);

    public BatteryTopUpRecipe(final CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(final CraftingInput input, final Level level) {
        final ItemStack battery = battery(input);
        // A full battery doesn't match, so the recipe never consumes naquadah for nothing.
        // assemble leaves that check to this method.
        return !battery.isEmpty() && BatteryItem.energy(battery) < BatteryItem.capacity() && naquadah(input) > 0;
    }

    @Override
    public ItemStack assemble(final CraftingInput input) {
        final ItemStack battery = battery(input);
        final int naquadah = naquadah(input);
        if (battery.isEmpty() || naquadah <= 0) {
            return ItemStack.EMPTY;
        }
        // Only one battery comes out even when the battery slot holds a stack.
        final ItemStack topped = battery.copyWithCount(1);
        // Each naquadah adds a fixed amount. For example, a battery holding 100 with three
        // naquadah at 500 each is asked to hold 1600.
        BatteryItem.setEnergy(topped, BatteryItem.energy(battery) + naquadah * MalpSettings.naquadahEnergy());
        return topped;
    }

    @Override
    public RecipeSerializer<BatteryTopUpRecipe> getSerializer() {
        return SERIALIZER;
    }

    /// The one battery in the grid when everything else is naquadah; empty otherwise.
    private static ItemStack battery(final CraftingInput input) {
        // A second battery falls to the else branch and, not being naquadah, makes the grid not
        // match. So two batteries never top up together.
        ItemStack battery = ItemStack.EMPTY;
        for (int slot = 0; slot < input.size(); slot++) {
            final ItemStack stack = input.getItem(slot);
            if (stack.is(SGItems.BATTERY) && battery.isEmpty()) {
                battery = stack;
            } else if (!stack.isEmpty() && !stack.is(SGItems.NAQUADAH)) {
                return ItemStack.EMPTY;
            }
        }
        return battery;
    }

    /// How many naquadah lie in the grid.
    private static int naquadah(final CraftingInput input) {
        // Counts slots, not stack sizes: a slot holding five naquadah counts once.
        int count = 0;
        for (int slot = 0; slot < input.size(); slot++) {
            if (input.getItem(slot).is(SGItems.NAQUADAH)) {
                count++;
            }
        }
        return count;
    }
}
