package com.valsalor.sgcraft.mod.worldgen;

import static com.valsalor.sgcraft.mod.settings.SettingCodecs.field;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/// Naquadah ore's settings, the section `worldgen.naquadah_ore` of the server's file.
///
/// Ore generates in a world when it is switched on and the world patterns take the world in: a pattern names a
/// world exactly (`minecraft:overworld`), every world of a namespace (`example:*`) or every world (`*`); with a
/// leading `!` it takes the worlds it names back out, whatever the other patterns say. Odds are 1 in that many
/// chunks (1 for every chunk, 0 for none); the node counts are the most a chunk gets.
public record NaquadahOreSettings(boolean enableNaquadahOre, List<String> worlds, boolean addOresToExistingWorlds,
                                  int genUnderLavaOdds, int maxNodesUnderLava, int genIsolatedOdds,
                                  int maxIsolatedNodes) {

    /// Every world but the Nether and the End, so data packs' worlds get ore too.
    public static final NaquadahOreSettings DEFAULTS = new NaquadahOreSettings(true,
            List.of("*", "!minecraft:the_nether", "!minecraft:the_end"), true, 1, 8, 1, 4);

    /**
     * The highest odds the file takes: one chunk in 10,000.
     */
    private static final int MAX_ODDS = 10_000;
    /**
     * The most nodes of one kind the file lets a chunk have.
     */
    private static final int MAX_NODES = 64;
    /// A namespace or path part as identifiers allow them: lower case, digits and `_ - .` (and `/` in paths).
    private static final Pattern PATTERN = Pattern.compile("!?(\\*|[a-z0-9_.-]+:(\\*|[a-z0-9_./-]+))");

    /**
     * A text in `worlds` that isn't a pattern fails the whole list, and a count outside 0 to its
     * most fails its field.
     */
    public static final Codec<NaquadahOreSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            field("enable_naquadah_ore", Codec.BOOL, DEFAULTS.enableNaquadahOre)
                    .forGetter(NaquadahOreSettings::enableNaquadahOre),
            field("worlds", Codec.STRING.validate(NaquadahOreSettings::checkPattern).listOf(), DEFAULTS.worlds)
                    .forGetter(NaquadahOreSettings::worlds),
            field("add_ores_to_existing_worlds", Codec.BOOL, DEFAULTS.addOresToExistingWorlds)
                    .forGetter(NaquadahOreSettings::addOresToExistingWorlds),
            field("gen_under_lava_odds", Codec.intRange(0, MAX_ODDS), DEFAULTS.genUnderLavaOdds)
                    .forGetter(NaquadahOreSettings::genUnderLavaOdds),
            field("max_nodes_under_lava", Codec.intRange(0, MAX_NODES), DEFAULTS.maxNodesUnderLava)
                    .forGetter(NaquadahOreSettings::maxNodesUnderLava),
            field("gen_isolated_odds", Codec.intRange(0, MAX_ODDS), DEFAULTS.genIsolatedOdds)
                    .forGetter(NaquadahOreSettings::genIsolatedOdds),
            field("max_isolated_nodes", Codec.intRange(0, MAX_NODES), DEFAULTS.maxIsolatedNodes)
                    .forGetter(NaquadahOreSettings::maxIsolatedNodes)
    ).apply(instance, NaquadahOreSettings::new));

    /**
     * `List.copyOf` keeps a caller's later changes out of the settings and throws on a null list
     * or a null pattern.
     */
    public NaquadahOreSettings {
        worlds = List.copyOf(worlds);
    }

    /// Whether the text is a world pattern: `*`, `namespace:*` or `namespace:path`, maybe after one `!`.
    public static boolean isPattern(final String text) {
        // The whole text must match, so a second `!`, upper case or a name without a namespace
        // (`overworld`) is refused.
        return PATTERN.matcher(text).matches();
    }

    /// Whether ore generates in the world: switched on, taken in by a pattern and taken out by none.
    public boolean generatesIn(final ResourceKey<Level> world) {
        // Switched off, no pattern is looked at.
        if (!this.enableNaquadahOre) {
            return false;
        }
        // The form the patterns are written in, such as `minecraft:overworld`.
        final String id = world.identifier().toString();
        boolean in = false;
        // A pattern taking the world out wins wherever it stands in the list, so the loop runs on
        // after a match. With the defaults, `*` takes the Nether in and `!minecraft:the_nether`
        // then returns false. An empty list takes no world in.
        for (final String pattern : this.worlds) {
            if (pattern.startsWith("!")) {
                if (matches(pattern.substring(1), id)) {
                    return false;
                }
            } else {
                in |= matches(pattern, id);
            }
        }
        return in;
    }

    public NaquadahOreSettings withEnableNaquadahOre(final boolean enable) {
        return new NaquadahOreSettings(enable, this.worlds, this.addOresToExistingWorlds, this.genUnderLavaOdds,
                                       this.maxNodesUnderLava, this.genIsolatedOdds, this.maxIsolatedNodes);
    }

    /// @throws IllegalArgumentException when one of them isn't a pattern
    public NaquadahOreSettings withWorlds(final List<String> worlds) {
        // Checks every pattern before anything is built and throws at the first that fails.
        worlds.forEach(pattern -> checkPattern(pattern).getOrThrow(IllegalArgumentException::new));
        return new NaquadahOreSettings(this.enableNaquadahOre, worlds, this.addOresToExistingWorlds,
                                       this.genUnderLavaOdds, this.maxNodesUnderLava, this.genIsolatedOdds,
                                       this.maxIsolatedNodes);
    }

    /// These settings with the pattern in their list, at its end, or taken out of it.
    /// @throws IllegalArgumentException when it isn't a pattern
    public NaquadahOreSettings withWorld(final String pattern, final boolean listed) {
        // Taking the pattern out before adding it keeps it from being listed twice. Only its first
        // copy goes.
        final List<String> worlds = new ArrayList<>(this.worlds);
        worlds.remove(pattern);
        if (listed) {
            worlds.add(pattern);
        }
        return this.withWorlds(worlds);
    }

    public NaquadahOreSettings withAddOresToExistingWorlds(final boolean add) {
        return new NaquadahOreSettings(this.enableNaquadahOre, this.worlds, add, this.genUnderLavaOdds,
                                       this.maxNodesUnderLava, this.genIsolatedOdds, this.maxIsolatedNodes);
    }

    private static boolean matches(final String pattern, final String id) {
        // For `example:*` the prefix is `example:`, colon and all, so `example:moon` matches and
        // `example2:moon` doesn't.
        return pattern.equals("*") || pattern.equals(id)
                || pattern.endsWith(":*") && id.startsWith(pattern.substring(0, pattern.length() - 1));
    }

    private static DataResult<String> checkPattern(final String text) {
        return isPattern(text) ? DataResult.success(text)
                : DataResult.error(() -> "Not a world pattern (\"*\", \"namespace:*\" or a world's id, maybe after \"!\"): \"" + text + "\"");
    }

    /// The settings' counts: the odds of each kind of node and the most nodes of each kind in a chunk.
    public enum Count {
        /**
         * Each count's most is the one its codec field takes, so [#with] refuses just what the
         * file would.
         */
        GEN_UNDER_LAVA_ODDS(MAX_ODDS),
        MAX_NODES_UNDER_LAVA(MAX_NODES),
        GEN_ISOLATED_ODDS(MAX_ODDS),
        MAX_ISOLATED_NODES(MAX_NODES);

        private final int max;

        Count(final int max) {
            this.max = max;
        }

        public int get(final NaquadahOreSettings settings) {
            return switch (this) {
                case GEN_UNDER_LAVA_ODDS -> settings.genUnderLavaOdds;
                case MAX_NODES_UNDER_LAVA -> settings.maxNodesUnderLava;
                case GEN_ISOLATED_ODDS -> settings.genIsolatedOdds;
                case MAX_ISOLATED_NODES -> settings.maxIsolatedNodes;
            };
        }

        /// The settings with this count changed.
        /// @throws IllegalArgumentException for a count below 0 or above what the file takes
        public NaquadahOreSettings with(final NaquadahOreSettings settings, final int value) {
            // Checked here because the record's constructor checks no count.
            if (value < 0 || value > this.max) {
                throw new IllegalArgumentException(this + " runs from 0 to " + this.max + ", not " + value);
            }
            final NaquadahOreSettings s = settings;
            return switch (this) {
                case GEN_UNDER_LAVA_ODDS -> new NaquadahOreSettings(s.enableNaquadahOre, s.worlds,
                        s.addOresToExistingWorlds, value, s.maxNodesUnderLava, s.genIsolatedOdds, s.maxIsolatedNodes);
                case MAX_NODES_UNDER_LAVA -> new NaquadahOreSettings(s.enableNaquadahOre, s.worlds,
                        s.addOresToExistingWorlds, s.genUnderLavaOdds, value, s.genIsolatedOdds, s.maxIsolatedNodes);
                case GEN_ISOLATED_ODDS -> new NaquadahOreSettings(s.enableNaquadahOre, s.worlds,
                        s.addOresToExistingWorlds, s.genUnderLavaOdds, s.maxNodesUnderLava, value, s.maxIsolatedNodes);
                case MAX_ISOLATED_NODES -> new NaquadahOreSettings(s.enableNaquadahOre, s.worlds,
                        s.addOresToExistingWorlds, s.genUnderLavaOdds, s.maxNodesUnderLava, s.genIsolatedOdds, value);
            };
        }
    }
}
