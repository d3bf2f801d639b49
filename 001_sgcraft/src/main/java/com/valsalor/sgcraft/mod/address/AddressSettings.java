package com.valsalor.sgcraft.mod.address;

import com.valsalor.sgcraft.mod.settings.SettingCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/// The `addresses` section: the layout every world has unless its own entry says otherwise, the address groups
/// (each may ask for a symbol), and the worlds' entries (group, cell size, point of origin, secret layout).
/// Worlds in no group are in the group `default`.
public record AddressSettings(AddressLayout layout, Map<String, Group> groups, Map<ResourceKey<Level>, World> worlds) {

    /**
     * The group of every world with no entry, or an entry naming no group. AddressPlan always
     * deals it a symbol.
     */
    public static final String DEFAULT_GROUP = "default";
    public static final AddressSettings DEFAULTS = new AddressSettings(AddressLayout.DEFAULTS, Map.of(), Map.of());

    /**
     * `matches` needs the whole name to fit, so "" and "Nether" fail.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_]{1,32}");
    /// Group names: 1 to 32 small letters, digits and underscores.
    public static final Codec<String> GROUP_NAME = Codec.STRING.validate(name -> NAME.matcher(name).matches()
            ? DataResult.success(name) : DataResult.error(() -> "A group's name is 1 to 32 small letters, digits and _, not \"" + name + "\""));

    /**
     * The section's own layout is read from three flat fields and then rebuilt into one
     * AddressLayout.
     */
    public static final Codec<AddressSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SettingCodecs.field("cell_chunks", AddressLayout.CELL_CHUNKS, AddressLayout.DEFAULTS.cellChunks())
                    .forGetter(settings -> settings.layout().cellChunks()),
            SettingCodecs.field("point_of_origin", AddressLayout.ONE_SYMBOL, AddressLayout.DEFAULTS.pointOfOrigin())
                    .forGetter(settings -> settings.layout().pointOfOrigin()),
            SettingCodecs.field("secret_layout", Codec.BOOL, AddressLayout.DEFAULTS.secret())
                    .forGetter(settings -> settings.layout().secret()),
            SettingCodecs.field("groups", Codec.unboundedMap(GROUP_NAME, Group.CODEC), Map.of()).forGetter(AddressSettings::groups),
            SettingCodecs.field("worlds", Codec.unboundedMap(ResourceKey.codec(Registries.DIMENSION), World.CODEC), Map.of())
                    .forGetter(AddressSettings::worlds)
    ).apply(instance, (cells, origin, secret, groups, worlds) -> new AddressSettings(new AddressLayout(cells, origin, secret),
                                                                                     groups, worlds)));

    public AddressSettings {
        // The copies keep the decoded order, which decides which of two groups asking for one
        // symbol wins in AddressPlan.
        groups = Collections.unmodifiableMap(new LinkedHashMap<>(groups));
        worlds = Collections.unmodifiableMap(new LinkedHashMap<>(worlds));
    }

    /// The group the settings put the world in.
    public String groupOf(final ResourceKey<Level> world) {
        return Optional.ofNullable(this.worlds.get(world)).flatMap(World::group).orElse(DEFAULT_GROUP);
    }

    /// The world's layout: its own entry's values over the section's.
    public AddressLayout layoutOf(final ResourceKey<Level> world) {
        final World entry = this.worlds.get(world);
        // Each field missing from the entry falls back on its own. An entry with only
        // `cell_chunks` still takes the section's point of origin and secrecy.
        return entry == null ? this.layout : new AddressLayout(entry.cellChunks().orElse(this.layout.cellChunks()),
                entry.pointOfOrigin().orElse(this.layout.pointOfOrigin()), entry.secretLayout().orElse(this.layout.secret()));
    }

    /// A group's entry: the symbol it asks for, if any ("" asks for none).
    public record Group(Optional<String> symbol) {

        /**
         * An absent symbol and "" both leave a group unasked. For the default group, "" is also
         * reported as `default_cleared`.
         */
        public static final Codec<Group> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                AddressLayout.ONE_SYMBOL.optionalFieldOf("symbol").forGetter(Group::symbol)
        ).apply(instance, Group::new));
    }

    /// A world's entry; what it leaves out comes from the section.
    public record World(Optional<String> group, Optional<Integer> cellChunks, Optional<String> pointOfOrigin,
                        Optional<Boolean> secretLayout) {

        /**
         * A `group` need only be a valid name. A group not dealt a symbol sends the world to
         * `default` with an `unknown_group` problem.
         */
        public static final Codec<World> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                GROUP_NAME.optionalFieldOf("group").forGetter(World::group),
                AddressLayout.CELL_CHUNKS.optionalFieldOf("cell_chunks").forGetter(World::cellChunks),
                AddressLayout.ONE_SYMBOL.optionalFieldOf("point_of_origin").forGetter(World::pointOfOrigin),
                Codec.BOOL.optionalFieldOf("secret_layout").forGetter(World::secretLayout)
        ).apply(instance, World::new));
    }
}
