/*
 * Serves the API by handing each call on to the running server, looked up anew every time, or to
 * the mod's event bus. Players' address books live in one saved-data store per server, mapping
 * each player's UUID to an ordered list of entries. A book is a thin view holding only the
 * player's UUID. It reads the shared map on every call and creates the player's list only when an
 * edit needs it. Each edit marks the store dirty so the server writes it with the world.
 */
package com.valsalor.sgcraft.mod;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.address.Addressing;
import com.valsalor.sgcraft.api.addressbook.AddressBook;
import com.valsalor.sgcraft.api.addressbook.AddressBookEntry;
import com.valsalor.sgcraft.api.addressbook.AddressBooks;
import com.valsalor.sgcraft.api.event.EventBus;
import com.valsalor.sgcraft.api.gate.Stargates;
import com.valsalor.sgcraft.mod.addressbook.AddressBookEntries;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/// SGCraft's API as the mod gives it: the running server's gates, addresses and players' address books, and the
/// mod's event bus.
/// @throws IllegalStateException from the server's parts when no server is running
final class SGApi extends SGCraftApi {

    /**
     * Built only by install, so one instance serves as the API.
     */
    private SGApi() {
    }

    /// Installs the API; [SGCraft#init()] does it once.
    static void install() {
        SGCraftApi.install(new SGApi());
    }

    @Override
    public Stargates stargates() {
        // Resolved on each call rather than kept, so the result follows whichever server require
        // returns at that moment.
        return SGServer.require().stargates();
    }

    @Override
    public Addressing addressing() {
        return SGServer.require().addressing();
    }

    @Override
    public AddressBooks addressBooks() {
        // Fetches the store on every lookup, loading it with the world or making an empty one
        // through TYPE, then wraps the player's entries in a fresh view.
        return player -> SGServer.require().server().getDataStorage().computeIfAbsent(PlayerBooks.TYPE).book(player);
    }

    @Override
    public EventBus eventBus() {
        return SGCraft.events();
    }

    /// The players' own address books, kept by the server with the world.
    static final class PlayerBooks extends SavedData {

        /// A book holds at most this many addresses.
        static final int MAX_ENTRIES = 200;

        private static final Codec<AddressBookEntry> ENTRY = RecordCodecBuilder.create(instance -> instance.group(
                Address.CODEC.fieldOf("address").forGetter(AddressBookEntry::address),
                ComponentSerialization.CODEC.fieldOf("name").forGetter(AddressBookEntry::name)
        ).apply(instance, AddressBookEntry::new));
        /**
         * Saves the store as a map from each player's UUID, written as a string, to their list of
         * entries; reading goes through the map constructor.
         */
        private static final Codec<PlayerBooks> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, ENTRY.listOf())
                .xmap(PlayerBooks::new, books -> books.books);

        /**
         * The no-argument constructor makes the empty store used when the world has none saved.
         */
        static final SavedDataType<PlayerBooks> TYPE = new SavedDataType<>(SGCraft.id("address_books"), PlayerBooks::new, CODEC);

        /**
         * Insertion order is kept, so players are written in the order their books were first made
         * or read.
         */
        private final Map<UUID, List<AddressBookEntry>> books = new LinkedHashMap<>();

        private PlayerBooks() {
        }

        private PlayerBooks(final Map<UUID, List<AddressBookEntry>> books) {
            // Copies each decoded list into an ArrayList so the book's edits can change it in
            // place.
            books.forEach((player, entries) -> this.books.put(player, new ArrayList<>(entries)));
        }

        AddressBook book(final UUID player) {
            return new Book(player);
        }

        /// One player's book, read and written through the store.
        private final class Book implements AddressBook {

            private final UUID player;

            Book(final UUID player) {
                this.player = player;
            }

            private List<AddressBookEntry> entries() {
                // Reads without adding a list for the player, so looking at an empty book leaves
                // the store unchanged; the empty list stands in for a missing one.
                return PlayerBooks.this.books.getOrDefault(this.player, List.of());
            }

            private List<AddressBookEntry> editing() {
                // Creates and stores the player's list only when an edit is about to change it.
                return PlayerBooks.this.books.computeIfAbsent(this.player, key -> new ArrayList<>());
            }

            private int indexOf(final Address address) {
                // A negative index means the address isn't in the book, as each caller below
                // tests.
                return AddressBookEntries.indexOf(this.entries(), address);
            }

            @Override
            public ActionResult add(final Address address, final MutableComponent name, final Cause cause) {
                // An address already present is left as it is, with the given name ignored, so a
                // book holds one entry per address.
                if (this.indexOf(address) >= 0) {
                    return ActionResult.NO_CHANGE;
                }
                // At 200 entries the book is full, so a 201st add returns NOT_POSSIBLE.
                if (this.entries().size() >= MAX_ENTRIES) {
                    return ActionResult.NOT_POSSIBLE;
                }
                this.editing().add(new AddressBookEntry(address, name));
                // Marks the store as changed so the server saves it; each editing method does this
                // after its change.
                PlayerBooks.this.setDirty();
                return ActionResult.DONE;
            }

            @Override
            public ActionResult remove(final Address address, final Cause cause) {
                final int index = this.indexOf(address);
                if (index < 0) {
                    return ActionResult.NOT_POSSIBLE;
                }
                this.editing().remove(index);
                PlayerBooks.this.setDirty();
                return ActionResult.DONE;
            }

            @Override
            public ActionResult rename(final Address address, final MutableComponent name, final Cause cause) {
                final int index = this.indexOf(address);
                if (index < 0) {
                    return ActionResult.NOT_POSSIBLE;
                }
                // Names are compared by their plain text, so a new name that differs only in style
                // returns NO_CHANGE.
                if (this.entries().get(index).name().getString().equals(name.getString())) {
                    return ActionResult.NO_CHANGE;
                }
                this.editing().set(index, new AddressBookEntry(address, name));
                PlayerBooks.this.setDirty();
                return ActionResult.DONE;
            }

            @Override
            public ActionResult move(final Address address, final int index, final Cause cause) {
                final int from = this.indexOf(address);
                // The target must be an existing position from 0 to size minus 1; in a three-entry
                // book, index 3 is refused.
                if (from < 0 || index < 0 || index >= this.entries().size()) {
                    return ActionResult.NOT_POSSIBLE;
                }
                if (from == index) {
                    return ActionResult.NO_CHANGE;
                }
                final List<AddressBookEntry> entries = this.editing();
                // Removing then inserting puts the entry at the target as its final position:
                // moving A from 0 to 2 in [A, B, C] gives [B, C, A].
                entries.add(index, entries.remove(from));
                PlayerBooks.this.setDirty();
                return ActionResult.DONE;
            }

            @Override
            public Optional<AddressBookEntry> find(final Address address) {
                final int index = this.indexOf(address);
                return index < 0 ? Optional.empty() : Optional.of(this.entries().get(index));
            }

            @Override
            public Stream<AddressBookEntry> stream() {
                // Copies the list first, so edits to the book while the stream is read don't
                // disturb it.
                return List.copyOf(this.entries()).stream();
            }

            @Override
            public int size() {
                return this.entries().size();
            }
        }
    }
}
