// Stand-in for Minecraft's LootItemFunction (not the real game): only the members the project calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** A step of a loot table that changes the stack an entry gives; written by its kind's codec. */
public interface LootItemFunction {

    MapCodec<? extends LootItemFunction> codec();

    /** The changed stack; may be the one given, changed in place. */
    ItemStack apply(ItemStack stack, LootContext context);
}
