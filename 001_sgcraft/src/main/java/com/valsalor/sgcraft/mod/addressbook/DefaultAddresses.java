package com.valsalor.sgcraft.mod.addressbook;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.addressbook.AddressBookEntry;
import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.ItemStack;

/// The addresses a new PDD comes with, as the server's operators list them in [#FILE_NAME] beside the settings
/// file: `[{"address": "ABCD-EFG", "name": "Home", "locked": true}]`. Locked ones can't be removed from the PDD. A
/// PDD takes them when first opened and never again, even once emptied.
public final class DefaultAddresses {

    public static final String FILE_NAME = "sgcraft-default-addresses.json";

    public static final Codec<List<Entry>> CODEC = Entry.CODEC.listOf();

    private DefaultAddresses() {
    }

    /// Reads the file; with none, or one that doesn't read, there are no default addresses.
    public static List<Entry> load() {
        final Path file = Platform.get().configDir().resolve(FILE_NAME);
        // A missing file is normal and isn't logged.
        if (!Files.exists(file)) {
            return List.of();
        }
        try {
            // Bad JSON throws and is caught below. JSON that doesn't fit the codec gives an error
            // result, logged here. A failed result yields nothing, so one bad entry drops the
            // whole list.
            final DataResult<List<Entry>> read = CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(Files.readString(file)));
            read.ifError(error -> SGCraft.LOGGER.error("{} doesn't read, so new PDDs come empty: {}", file, error.message()));
            return read.result().orElse(List.of());
        } catch (final IOException | JsonParseException e) {
            SGCraft.LOGGER.error("Couldn't read {}, so new PDDs come empty", file, e);
            return List.of();
        }
    }

    /// Gives the stack the default addresses, unless it holds addresses, or held some once.
    public static void fill(final ItemStack stack, final List<Entry> defaults) {
        // Any component, even an empty list, means the stack was filled or edited before. Only a
        // stack that never had one takes defaults, which is why an emptied PDD stays empty.
        if (stack.get(SGDataComponents.ADDRESSES) != null) {
            return;
        }
        stack.set(SGDataComponents.ADDRESSES, defaults.stream().map(Entry::entry).toList());
        // Set even when there are no defaults, as empty lists, so the stack counts as filled from
        // then on. Locks are kept by address, so removal checks the address and not the entry's
        // name.
        stack.set(SGDataComponents.LOCKED_ADDRESSES, defaults.stream().filter(Entry::locked)
                .map(entry -> entry.entry().address()).toList());
    }

    /// A default address, and whether it is locked.
    public record Entry(AddressBookEntry entry, boolean locked) {

        /**
         * "address" and "name" are required; "locked" may be left out and then reads false.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Address.CODEC.fieldOf("address").forGetter(entry -> entry.entry().address()),
                ComponentSerialization.CODEC.fieldOf("name").forGetter(entry -> entry.entry().name()),
                Codec.BOOL.optionalFieldOf("locked", false).forGetter(Entry::locked)
        ).apply(instance, (address, name, locked) -> new Entry(new AddressBookEntry(address, name), locked)));
    }
}
