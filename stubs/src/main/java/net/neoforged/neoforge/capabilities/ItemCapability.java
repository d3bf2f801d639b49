// Stand-in for NeoForge's ItemCapability (not the real loader): only the members the project calls.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Something item stacks can offer through a context, such as an energy handler, named by an id; keeps its providers by item. */
public final class ItemCapability<T, C> {
    private final Identifier name;
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new HashMap<>();

    private ItemCapability(final Identifier name) {
        this.name = name;
    }

    /**
     * Type and context are ignored and each call makes a new capability, unlike NeoForge, which
     * shares one per name.
     */
    public static <T, C> ItemCapability<T, C> create(final Identifier name, final Class<T> type, final Class<C> context) {
        return new ItemCapability<>(name);
    }

    public Identifier name() {
        return this.name;
    }

    /** What the stack offers of the capability, from its item's provider; null when it has none. */
    public @Nullable T getCapability(final ItemStack stack, final C context) {
        final ICapabilityProvider<ItemStack, C, T> provider = this.providers.get(stack.getItem());
        return provider == null ? null : provider.getCapability(stack, context);
    }

    void register(final Item item, final ICapabilityProvider<ItemStack, C, T> provider) {
        this.providers.put(item, provider);
    }
}
