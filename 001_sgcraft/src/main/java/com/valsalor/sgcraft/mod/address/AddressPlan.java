package com.valsalor.sgcraft.mod.address;

import com.valsalor.sgcraft.api.address.Symbol;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/// The symbols the server deals its address groups and worlds. The default group always holds `@`; a group asking
/// for a symbol gets it unless an earlier group took it; other groups keep the symbol they had before, else are
/// dealt the first free one. Within each group, worlds keep the symbol they had before, worlds that stayed in their
/// group first, and the rest are dealt free ones in the order the worlds are given. Symbols are dealt from `A` on,
/// `@` last; with 39 symbols there are at most 39 groups and 39 worlds in a group. What can't be done is left out
/// and named in [#problems()].
public final class AddressPlan {

    /// The prefix of every problem's key.
    public static final String PROBLEM = "sgcraft.addresses.problem.";

    private final List<Group> groups;
    private final Map<ResourceKey<Level>, String> worldGroups;
    private final Map<ResourceKey<Level>, Symbol> worldSymbols;
    private final List<Problem> problems;

    private AddressPlan(final List<Group> groups, final Map<ResourceKey<Level>, String> worldGroups,
                        final Map<ResourceKey<Level>, Symbol> worldSymbols, final List<Problem> problems) {
        // The maps come straight from `of` and are not kept anywhere else, so they are wrapped
        // rather than copied.
        this.groups = List.copyOf(groups);
        this.worldGroups = Collections.unmodifiableMap(worldGroups);
        this.worldSymbols = Collections.unmodifiableMap(worldSymbols);
        this.problems = List.copyOf(problems);
    }

    /// Deals the symbols for the settings, keeping what `recorded` dealt before, to the server's worlds and the
    /// recorded ones it lacks this run.
    public static AddressPlan of(final AddressSettings settings, final Recorded recorded, final Collection<ResourceKey<Level>> worlds) {
        final List<Problem> problems = new ArrayList<>();
        final Map<String, Symbol> groups = dealGroups(settings, recorded, problems);

        // Worlds are dealt in this order: the server's worlds as given, then recorded worlds it
        // lacks this run. A world in both is taken once.
        final Set<ResourceKey<Level>> all = new LinkedHashSet<>(worlds);
        all.addAll(recorded.worlds().keySet());
        final Map<ResourceKey<Level>, String> worldGroups = new LinkedHashMap<>();
        for (final ResourceKey<Level> world : all) {
            // Groups that lost a symbol clash or ran out of symbols are not in `groups`, so their
            // worlds land here too. The default group is always present.
            final String group = settings.groupOf(world);
            if (groups.containsKey(group)) {
                worldGroups.put(world, group);
            } else {
                problems.add(new Problem(PROBLEM + "unknown_group", world.identifier() + " -> " + group));
                worldGroups.put(world, AddressSettings.DEFAULT_GROUP);
            }
        }

        // Symbols are unique within a group only, so each group keeps its own set of taken
        // symbols.
        final Map<String, Set<Symbol>> taken = new HashMap<>();
        final Map<ResourceKey<Level>, Symbol> symbols = new LinkedHashMap<>();
        // Worlds that stayed in their group keep their symbols before worlds moving in.
        for (final boolean stayed : new boolean[] {true, false}) {
            recorded.worlds().forEach((world, symbol) -> {
                final String group = worldGroups.get(world);
                // A world with no recorded group counts as having stayed.
                final String before = recorded.worldGroups().getOrDefault(world, group);
                // The set's `add` fails on a symbol already kept in this group. The entry earlier
                // in the recorded map's order then wins, and the other world is dealt a free
                // symbol below.
                if (before.equals(group) == stayed && taken.computeIfAbsent(group, key -> new HashSet<>()).add(symbol)) {
                    symbols.put(world, symbol);
                }
            });
        }
        for (final ResourceKey<Level> world : all) {
            if (!symbols.containsKey(world)) {
                final Set<Symbol> used = taken.computeIfAbsent(worldGroups.get(world), key -> new HashSet<>());
                final Optional<Symbol> free = firstFree(used);
                if (free.isPresent()) {
                    used.add(free.get());
                    symbols.put(world, free.get());
                } else {
                    problems.add(new Problem(PROBLEM + "group_full", world.identifier() + " in " + worldGroups.get(world)));
                }
            }
        }

        final List<Group> dealt = new ArrayList<>();
        groups.forEach((name, symbol) -> dealt.add(new Group(name, symbol)));
        return new AddressPlan(dealt, worldGroups, symbols, problems);
    }

    private static Map<String, Symbol> dealGroups(final AddressSettings settings, final Recorded recorded,
                                                  final List<Problem> problems) {
        final Map<String, Symbol> groups = new LinkedHashMap<>();
        // The default group takes the symbol it asks for, else Symbol.GIZA. Its recorded symbol is
        // never consulted.
        final Optional<String> asked = Optional.ofNullable(settings.groups().get(AddressSettings.DEFAULT_GROUP))
                .flatMap(AddressSettings.Group::symbol);
        if (asked.filter(String::isEmpty).isPresent()) {
            problems.add(new Problem(PROBLEM + "default_cleared", AddressSettings.DEFAULT_GROUP));
        }
        groups.put(AddressSettings.DEFAULT_GROUP, asked.filter(symbol -> !symbol.isEmpty())
                .flatMap(symbol -> Symbol.of(symbol.charAt(0))).orElse(Symbol.GIZA));

        final List<String> unasked = new ArrayList<>();
        // This follows the settings' order, so of two groups asking for one symbol the earlier
        // wins. The default group's symbol is already taken.
        settings.groups().forEach((name, group) -> {
            if (name.equals(AddressSettings.DEFAULT_GROUP)) {
                return;
            }
            final Optional<Symbol> symbol = group.symbol().filter(text -> !text.isEmpty()).flatMap(text -> Symbol.of(text.charAt(0)));
            if (symbol.isEmpty()) {
                unasked.add(name);
            } else if (groups.containsValue(symbol.get())) {
                problems.add(new Problem(PROBLEM + "symbol_taken", name + " -> " + symbol.get()));
            } else {
                groups.put(name, symbol.get());
            }
        });
        // Recorded symbols are kept only after every asked symbol is placed, so a request beats an
        // older deal.
        final List<String> dealing = new ArrayList<>();
        for (final String name : unasked) {
            final Symbol before = recorded.groups().get(name);
            if (before != null && !groups.containsValue(before)) {
                groups.put(name, before);
            } else {
                dealing.add(name);
            }
        }
        for (final String name : dealing) {
            // The free symbol is recomputed for each name, so each group sees the ones dealt just
            // before it.
            final Optional<Symbol> free = firstFree(new HashSet<>(groups.values()));
            if (free.isPresent()) {
                groups.put(name, free.get());
            } else {
                problems.add(new Problem(PROBLEM + "too_many_groups", name));
            }
        }
        // Back into the order the settings list them, the default group first.
        final Map<String, Symbol> ordered = new LinkedHashMap<>();
        // The settings may list the default group again. A LinkedHashMap keeps an entry's place
        // when it is put again, so the default group stays first.
        ordered.put(AddressSettings.DEFAULT_GROUP, groups.get(AddressSettings.DEFAULT_GROUP));
        settings.groups().keySet().stream().filter(groups::containsKey).forEach(name -> ordered.put(name, groups.get(name)));
        return ordered;
    }

    /// The first symbol not in `taken`, from `A` on and `@` last.
    private static Optional<Symbol> firstFree(final Set<Symbol> taken) {
        // `i % COUNT` runs 1 to COUNT - 1 and then 0, so index 0 is tried last. With 39 symbols
        // that is 1, 2, …, 38, 0.
        for (int i = 1; i <= Symbol.COUNT; i++) {
            final Symbol symbol = new Symbol(i % Symbol.COUNT);
            if (!taken.contains(symbol)) {
                return Optional.of(symbol);
            }
        }
        return Optional.empty();
    }

    /// The groups dealt a symbol, the default group first.
    public List<Group> groups() {
        return this.groups;
    }

    public Optional<Group> group(final String name) {
        return this.groups.stream().filter(group -> group.name().equals(name)).findFirst();
    }

    /// The group holding `symbol`.
    public Optional<Group> groupWith(final Symbol symbol) {
        return this.groups.stream().filter(group -> group.symbol().equals(symbol)).findFirst();
    }

    /// The world's group; worlds the plan doesn't know are in the default group.
    public String groupOf(final ResourceKey<Level> world) {
        return this.worldGroups.getOrDefault(world, AddressSettings.DEFAULT_GROUP);
    }

    public Optional<Symbol> symbolOf(final ResourceKey<Level> world) {
        return Optional.ofNullable(this.worldSymbols.get(world));
    }

    /// The world of the group that holds `symbol`.
    public Optional<ResourceKey<Level>> world(final String group, final Symbol symbol) {
        // Symbols are unique within a group, so at most one world matches.
        return this.worldSymbols.entrySet().stream()
                .filter(entry -> entry.getValue().equals(symbol) && this.groupOf(entry.getKey()).equals(group))
                .map(Map.Entry::getKey).findFirst();
    }

    public List<Problem> problems() {
        return this.problems;
    }

    /// What this plan dealt, to be kept for the next start.
    public Recorded recorded() {
        final Map<String, Symbol> groups = new LinkedHashMap<>();
        this.groups.forEach(group -> groups.put(group.name(), group.symbol()));
        final Map<ResourceKey<Level>, String> worldGroups = new LinkedHashMap<>();
        // Only worlds dealt a symbol are recorded, with the group they ended up in.
        this.worldSymbols.keySet().forEach(world -> worldGroups.put(world, this.groupOf(world)));
        return new Recorded(groups, this.worldSymbols, worldGroups);
    }

    public record Group(String name, Symbol symbol) {
    }

    /// Something the plan had to leave out or change; the key names its kind.
    public record Problem(String key, String subject) {

        @Override
        public String toString() {
            // Every key built here starts with PROBLEM. "sgcraft.addresses.problem.group_full"
            // prints as "group_full: …".
            return this.key.substring(PROBLEM.length()) + ": " + this.subject;
        }
    }

    /// What an earlier run dealt: the groups' symbols, the worlds' symbols and the groups the worlds were in.
    public record Recorded(Map<String, Symbol> groups, Map<ResourceKey<Level>, Symbol> worlds,
                           Map<ResourceKey<Level>, String> worldGroups) {

        /**
         * The record for a first start, when nothing was dealt before.
         */
        public static final Recorded NONE = new Recorded(Map.of(), Map.of(), Map.of());

        public static final Codec<Recorded> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.unboundedMap(Codec.STRING, Symbol.CODEC).fieldOf("groups").forGetter(Recorded::groups),
                Codec.unboundedMap(ResourceKey.codec(Registries.DIMENSION), Symbol.CODEC).fieldOf("worlds").forGetter(Recorded::worlds),
                Codec.unboundedMap(ResourceKey.codec(Registries.DIMENSION), Codec.STRING).fieldOf("world_groups")
                        .forGetter(Recorded::worldGroups)
        ).apply(instance, Recorded::new));

        /// Keeps the maps' order, which settles which of two clashing entries wins.
        public Recorded {
            // Copying into LinkedHashMaps keeps the order of the maps given. The plan's "first
            // entry wins" rules depend on that order.
            groups = Collections.unmodifiableMap(new LinkedHashMap<>(groups));
            worlds = Collections.unmodifiableMap(new LinkedHashMap<>(worlds));
            worldGroups = Collections.unmodifiableMap(new LinkedHashMap<>(worldGroups));
        }
    }
}
