package com.valsalor.sgcraft.mod.worldgen;

import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGCraft;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/// The loot function `sgcraft:gate_address_book`: writes into the book the address of a gate a structure built in
/// the chest's world, one of them at random, as a tattered copy. With no such gate there is no book.
public final class GateAddressBookFunction implements LootItemFunction {

    public static final Identifier ID = SGCraft.id("gate_address_book");
    /**
     * The only instance; the unit codec always decodes to it.
     */
    private static final GateAddressBookFunction INSTANCE = new GateAddressBookFunction();
    /// It has no settings: `{"function": "sgcraft:gate_address_book"}`.
    public static final MapCodec<GateAddressBookFunction> CODEC = MapCodec.unit(INSTANCE);

    /// A written book's generation: 0 the original, 1 a copy, 2 a copy of a copy, 3 tattered.
    private static final int TATTERED = 3;

    private GateAddressBookFunction() {
    }

    /// Registers the function's kind.
    public static void register(final BiConsumer<Identifier, MapCodec<? extends LootItemFunction>> registry) {
        registry.accept(ID, CODEC);
    }

    @Override
    public MapCodec<GateAddressBookFunction> codec() {
        return CODEC;
    }

    /// The book, naming a generated gate of the chest's world whose address is shown, as seen from that world.
    @Override
    public ItemStack apply(final ItemStack stack, final LootContext context) {
        final ServerLevel level = context.getLevel();
        final SGCraftApi api = SGCraftApi.get();
        // A gate without the generated flag is left out; one without the visibility flag counts as
        // visible. A gate with no address seen from this world is dropped.
        final List<Address> addresses = api.stargates().in(level.dimension()).stream()
                .filter(gate -> gate.get(GateProperties.GENERATED).orElse(false)
                        && gate.get(GateProperties.ADDRESS_VISIBLE).orElse(true))
                .map(Stargate::position)
                .flatMap(position -> api.addressing().addressOf(position, level.dimension()).stream())
                .toList();
        // The loot's own random picks the gate, so the same loot seed gives the same book.
        return book(stack, addresses, context.getRandom());
    }

    /// The stack written as a tattered book naming one of the addresses at random; empty when there are none.
    static ItemStack book(final ItemStack stack, final List<Address> addresses, final RandomSource random) {
        if (addresses.isEmpty()) {
            // An empty stack takes the book out of the chest rather than leaving a blank one.
            return ItemStack.EMPTY;
        }
        // Index from 0 to size - 1; with 3 addresses, 0, 1 or 2.
        final Address address = addresses.get(random.nextInt(addresses.size()));
        // The stack passed in is written to and returned. Marked resolved, so the page text is
        // shown as it is.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("Gate Address"), "Unknown", TATTERED,
                List.of(Filterable.passThrough(Component.literal("Copied from a stone tablet beside a gate:\n\n" + address))),
                true));
        return stack;
    }
}
