package com.valsalor.sgcraft.mod.item;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.addressbook.AddressBookEntry;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.malp.MalpOptions;
import com.valsalor.sgcraft.mod.tool.TabletGate;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/// The values SGCraft's items carry, each saved with the item.
public final class SGDataComponents {

    /**
     * Kept in the order the types are declared, which is the order `register` hands them on.
     */
    private static final Map<Identifier, DataComponentType<?>> TYPES = new LinkedHashMap<>();

    /**
     * Both fields are required; an entry without an address or a name fails to read.
     */
    private static final Codec<AddressBookEntry> ENTRY = RecordCodecBuilder.create(instance -> instance.group(
            Address.CODEC.fieldOf("address").forGetter(AddressBookEntry::address),
            ComponentSerialization.CODEC.fieldOf("name").forGetter(AddressBookEntry::name)
    ).apply(instance, AddressBookEntry::new));

    /// The addresses an address book item (a PDD) holds, in order.
    public static final DataComponentType<List<AddressBookEntry>> ADDRESSES = type("addresses", ENTRY.listOf());
    /// The addresses of a PDD that can't be removed from it, given by the server.
    public static final DataComponentType<List<Address>> LOCKED_ADDRESSES = type("locked_addresses", Address.CODEC.listOf());
    /// The gates a gate control tablet works, in order.
    public static final DataComponentType<List<TabletGate>> TABLET_GATES = type("tablet_gates", TabletGate.CODEC.listOf());
    /// A battery's or a ZPM's gate energy.
    public static final DataComponentType<Double> ENERGY = type("energy", Codec.DOUBLE);
    /// Whether a ZPM is tainted: drawing on it sets off an explosion.
    public static final DataComponentType<Boolean> TAINTED = type("tainted", Codec.BOOL);
    /// The console a MALP item is paired with.
    public static final DataComponentType<GlobalPos> MALP_CONSOLE = type("malp_console", GlobalPos.CODEC);
    /// The player a packed MALP belongs to.
    public static final DataComponentType<UUID> MALP_OWNER = type("malp_owner", UUIDUtil.CODEC);
    /// A packed MALP's own settings.
    public static final DataComponentType<MalpOptions> MALP_OPTIONS = type("malp_options", MalpOptions.CODEC);
    /// The battery a packed MALP or a MALP tablet holds.
    public static final DataComponentType<ItemStack> BATTERY = type("battery", ItemStack.OPTIONAL_CODEC);
    /// A MALP tablet's own id, by which MALPs know it.
    public static final DataComponentType<UUID> TABLET_ID = type("tablet_id", UUIDUtil.CODEC);
    /// The MALPs a tablet drives.
    public static final DataComponentType<List<UUID>> TABLET_MALPS = type("tablet_malps", UUIDUtil.CODEC.listOf());

    private SGDataComponents() {
    }

    /// Registers every type under its id.
    public static void register(final BiConsumer<Identifier, DataComponentType<?>> registry) {
        // Calling this loads the class first, so every type below is in the map by then.
        TYPES.forEach(registry);
    }

    private static <T> DataComponentType<T> type(final String path, final Codec<T> codec) {
        // Persistent, so the value is saved with the item and read back through `codec`.
        final DataComponentType<T> type = DataComponentType.<T>builder().persistent(codec).build();
        // A second type under the same path replaces the first in the map, and only the later one
        // is registered.
        TYPES.put(SGCraft.id(path), type);
        return type;
    }
}
