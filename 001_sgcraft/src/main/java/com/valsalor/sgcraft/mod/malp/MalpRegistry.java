package com.valsalor.sgcraft.mod.malp;

import com.valsalor.sgcraft.mod.SGCraft;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/// What the server knows of its MALPs, loaded or not: where each was last, its owner, console, settings and name,
/// and which tablets the server paired with it. Only pairings made here count, so a tablet listing a MALP it was
/// never paired with reaches nothing.
public final class MalpRegistry extends SavedData {

    /**
     * On disk each tablet's MALPs are a list, turned back into a set on load.
     */
    private static final Codec<Map<UUID, List<UUID>>> TABLETS = Codec.unboundedMap(UUIDUtil.CODEC, UUIDUtil.CODEC.listOf());

    /**
     * Entries are saved as a list and keyed by id again on load, where a later duplicate id
     * replaces an earlier one.
     */
    private static final Codec<MalpRegistry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Entry.CODEC.listOf().fieldOf("malps").forGetter(registry -> List.copyOf(registry.malps.values())),
            TABLETS.fieldOf("tablets").forGetter(MalpRegistry::tabletLists)
    ).apply(instance, MalpRegistry::new));

    /**
     * With nothing saved, the server starts from an empty registry.
     */
    public static final SavedDataType<MalpRegistry> TYPE = new SavedDataType<>(SGCraft.id("malps"), MalpRegistry::new, CODEC);

    /**
     * Insertion order is kept, so find, pairedWith and the saved file list MALPs in the order they
     * were first recorded.
     */
    private final Map<UUID, Entry> malps = new LinkedHashMap<>();
    /// Each tablet's id, with the MALPs it was paired with.
    private final Map<UUID, Set<UUID>> tablets = new LinkedHashMap<>();

    private MalpRegistry() {
    }

    private MalpRegistry(final List<Entry> malps, final Map<UUID, List<UUID>> tablets) {
        malps.forEach(entry -> this.malps.put(entry.id(), entry));
        // Duplicate MALPs in a saved tablet list collapse to one.
        tablets.forEach((tablet, paired) -> this.tablets.put(tablet, new LinkedHashSet<>(paired)));
    }

    public static MalpRegistry get(final MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Optional<Entry> get(final UUID id) {
        return Optional.ofNullable(this.malps.get(id));
    }

    /// The MALPs paired with the console at `console`.
    public List<Entry> pairedWith(final GlobalPos console) {
        return this.malps.values().stream().filter(entry -> entry.console().filter(console::equals).isPresent()).toList();
    }

    /// The MALPs whose id starts with `prefix`, or whose name is `prefix`.
    public List<Entry> find(final String prefix) {
        // Ids match on the start of their text form and names only exactly. An empty prefix
        // matches every MALP.
        return this.malps.values().stream()
                .filter(entry -> entry.id().toString().startsWith(prefix) || entry.name().equals(prefix)).toList();
    }

    /// Keeps the MALP's entry as given.
    public void record(final Entry entry) {
        // put returns the previous entry. The registry is marked for saving only when the entry
        // changed, so recording an unchanged MALP costs nothing.
        if (!entry.equals(this.malps.put(entry.id(), entry))) {
            this.setDirty();
        }
    }

    /// Forgets a MALP gone for good, and its tablet pairings.
    public void forget(final UUID id) {
        // The non-short-circuit | makes forgetTablets run even when the entry was removed.
        if (this.malps.remove(id) != null | this.forgetTablets(id)) {
            this.setDirty();
        }
    }

    /// The MALPs the server paired with the tablet whose id is `tablet`.
    public Set<UUID> tablet(final UUID tablet) {
        // A copy, so callers can't change the pairings through it.
        return Set.copyOf(this.tablets.getOrDefault(tablet, Set.of()));
    }

    public void pairTablet(final UUID tablet, final UUID malp) {
        // Marked for saving only when the pairing is new.
        if (this.tablets.computeIfAbsent(tablet, id -> new LinkedHashSet<>()).add(malp)) {
            this.setDirty();
        }
    }

    public void unpairTablet(final UUID tablet, final UUID malp) {
        final Set<UUID> paired = this.tablets.get(tablet);
        if (paired != null && paired.remove(malp)) {
            // A tablet left with no MALPs is dropped, so no empty sets stay or get saved.
            if (paired.isEmpty()) {
                this.tablets.remove(tablet);
            }
            this.setDirty();
        }
    }

    /// Unpairs every tablet from the MALP; whether any was paired.
    public boolean forgetTablets(final UUID malp) {
        boolean any = false;
        for (final Set<UUID> paired : this.tablets.values()) {
            any |= paired.remove(malp);
        }
        // Tablets emptied by this are dropped too.
        this.tablets.values().removeIf(Set::isEmpty);
        if (any) {
            this.setDirty();
        }
        return any;
    }

    private Map<UUID, List<UUID>> tabletLists() {
        final Map<UUID, List<UUID>> lists = new LinkedHashMap<>();
        this.tablets.forEach((tablet, paired) -> lists.put(tablet, new ArrayList<>(paired)));
        return lists;
    }

    /// A MALP: where it was last seen, its owner, the console it is paired with, its settings and its name.
    public record Entry(UUID id, Optional<UUID> owner, GlobalPos position, Optional<GlobalPos> console, MalpOptions options,
                        String name) {

        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Entry::id),
                UUIDUtil.CODEC.optionalFieldOf("owner").forGetter(Entry::owner),
                GlobalPos.CODEC.fieldOf("position").forGetter(Entry::position),
                GlobalPos.CODEC.optionalFieldOf("console").forGetter(Entry::console),
                MalpOptions.CODEC.optionalFieldOf("options", MalpOptions.DEFAULTS).forGetter(Entry::options),
                Codec.STRING.fieldOf("name").forGetter(Entry::name)
        ).apply(instance, Entry::new));
    }
}
