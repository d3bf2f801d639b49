// Stand-in for NeoForge's RegisterCapabilitiesEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus for mods to say what their block entities and items offer; the capabilities keep it. */
public class RegisterCapabilitiesEvent extends Event {

    /** Block entities of the type offer the capability through the provider; replaces an earlier one. */
    public <T, C, B extends BlockEntity> void registerBlockEntity(final BlockCapability<T, C> capability, final BlockEntityType<B> type,
            final ICapabilityProvider<? super B, C, T> provider) {
        capability.register(type, provider);
    }

    /** Stacks of the items offer the capability through the provider; replaces earlier ones. */
    public <T, C> void registerItem(final ItemCapability<T, C> capability, final ICapabilityProvider<ItemStack, C, T> provider,
            final ItemLike... items) {
        for (final ItemLike item : items) {
            // Replaces the item's earlier provider, unlike NeoForge, which keeps them all and asks
            // each in turn.
            capability.register(item.asItem(), provider);
        }
    }
}
