package com.valsalor.sgcraft.mod;

import static com.valsalor.sgcraft.mod.settings.SettingCodecs.atLeast;
import static com.valsalor.sgcraft.mod.settings.SettingCodecs.field;
import static com.valsalor.sgcraft.mod.settings.SettingCodecs.positive;

import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateProperty;
import com.valsalor.sgcraft.mod.address.AddressSettings;
import com.valsalor.sgcraft.mod.energy.DialCosts;
import com.valsalor.sgcraft.mod.entity.JumperSettings;
import com.valsalor.sgcraft.mod.malp.MalpSettings;
import com.valsalor.sgcraft.mod.rings.RingSettings;
import com.valsalor.sgcraft.mod.view.RemoteViewConfig;
import com.valsalor.sgcraft.mod.worldgen.NaquadahOreSettings;
import com.valsalor.sgcraft.mod.zat.ZatSettings;
import com.valsalor.sgcraft.mod.zpm.ZpmSettings;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/// The server's settings, read from `sgcraft-server.json` in the config folder. The file is sectioned (`gates`,
/// `energy`, `tools`, `remote_view`, `addresses`, `zpm`, `malp`, `zat`, `rings`, `jumper`, `worldgen`); every value left out takes its default.
public record SGConfig(Gates gates, Energy energy, Tools tools, RemoteViewConfig remoteView, AddressSettings addresses,
                       Options options, Worldgen worldgen) {

    /**
     * Resolved in the loader's config folder by file().
     */
    public static final String FILE_NAME = "sgcraft-server.json";
    /// The key of the chevron count among the server's gate defaults, beside the gate properties' ids.
    public static final Identifier CHEVRONS = SGCraft.id("chevrons");

    /**
     * Every section has its own default, so a file with only some sections still parses. Options
     * has no key of its own: its five sections sit at the top level.
     */
    public static final Codec<SGConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            field("gates", Gates.CODEC, Gates.DEFAULTS).forGetter(SGConfig::gates),
            field("energy", Energy.CODEC, Energy.DEFAULTS).forGetter(SGConfig::energy),
            field("tools", Tools.CODEC, Tools.DEFAULTS).forGetter(SGConfig::tools),
            field("remote_view", RemoteViewConfig.CODEC, RemoteViewConfig.DEFAULTS).forGetter(SGConfig::remoteView),
            field("addresses", AddressSettings.CODEC, AddressSettings.DEFAULTS).forGetter(SGConfig::addresses),
            Options.CODEC.forGetter(SGConfig::options),
            field("worldgen", Worldgen.CODEC, Worldgen.DEFAULTS).forGetter(SGConfig::worldgen)
    ).apply(instance, SGConfig::new));

    /**
     * Built from each section's DEFAULTS; load() writes this out when there is no file yet.
     */
    public static final SGConfig DEFAULTS = new SGConfig(Gates.DEFAULTS, Energy.DEFAULTS, Tools.DEFAULTS,
                                                         RemoteViewConfig.DEFAULTS, AddressSettings.DEFAULTS, Options.DEFAULTS,
                                                         Worldgen.DEFAULTS);

    /**
     * Asks Platform on every call, so it throws IllegalStateException when no platform is
     * installed or found.
     */
    public static Path file() {
        return Platform.get().configDir().resolve(FILE_NAME);
    }

    /// The settings file as JSON; a missing file, or one whose top level isn't an object, reads as an empty object.
    /// @throws IOException when the file can't be read
    /// @throws JsonParseException when it isn't JSON
    public static JsonObject readFile() throws IOException {
        final Path file = file();
        // A file holding a JSON array, number or string reads as an empty object, and so as all
        // defaults.
        return Files.exists(file) && JsonParser.parseString(Files.readString(file)) instanceof JsonObject read
                ? read : new JsonObject();
    }

    /// Writes the JSON as the settings file, making the config folder if need be.
    public static void writeFile(final JsonObject json) throws IOException {
        final Path file = file();
        // The config folder is made first, since Files.writeString fails when a parent folder is
        // missing.
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
    }

    /// Reads the settings file. With no file, the defaults are used and written, so the file lists every setting;
    /// a file that can't be read or holds a bad value is left as it is, and the defaults are used.
    public static SGConfig load() {
        final Path file = file();
        try {
            if (!Files.exists(file)) {
                // Encoded with JsonOps, the only ops the gate defaults codec writes; the new file
                // lists every setting at its default.
                writeFile(CODEC.encodeStart(JsonOps.INSTANCE, DEFAULTS).getOrThrow().getAsJsonObject());
                return DEFAULTS;
            }
            // Parsing succeeds or fails as a whole: one bad value sends the whole file to
            // DEFAULTS, not just that setting.
            final DataResult<SGConfig> read = CODEC.parse(JsonOps.INSTANCE, readFile());
            read.ifError(error -> SGCraft.LOGGER.error("{} has a bad setting, using the defaults: {}", file, error.message()));
            return read.result().orElse(DEFAULTS);
        } catch (final IOException | JsonParseException e) {
            SGCraft.LOGGER.error("Couldn't read {}, using the defaults", file, e);
            return DEFAULTS;
        }
    }

    /**
     * 10,000 by default; the codec allows any value from 0 up.
     */
    public double energyPerNaquadah() {
        return this.energy.perNaquadah();
    }

    public double fePerGeIn() {
        // At the default 4.0, 1,000 FE coming in gives 250 gate energy.
        return this.energy.bridgeRates().feInPerGe();
    }

    public double fePerGeOut() {
        // At the default 4.0, 250 gate energy going out gives 1,000 FE.
        return this.energy.bridgeRates().feOutPerGe();
    }

    /// How fast the energy converter works: it moves this many thousand gate energy a tick.
    public double converterRate() {
        // At the default 1.0, the converter moves 1,000 gate energy a tick; at 2.5, 2,500.
        return this.energy.bridgeRates().converter();
    }

    /// What the eighth chevron multiplies a dial's cost by: a gate in another world of the group.
    public double interWorldMultiplier() {
        // At the default 2.0, a dial costing 1,000 costs 2,000 when it reaches another world of
        // the group.
        return this.energy.multipliers().interWorld();
    }

    /// What the ninth chevron multiplies a dial's cost by: a gate in another group.
    public double otherGroupMultiplier() {
        // At the default 4.0, a dial costing 1,000 costs 4,000 when it reaches another group.
        return this.energy.multipliers().otherGroup();
    }

    public DialCosts dialCosts() {
        return this.energy.dialCosts();
    }

    public boolean logStargateEvents() {
        return this.gates.logEvents();
    }

    public boolean wormholesJump() {
        return this.gates.wormholesJump();
    }

    public boolean ownersBreakGates() {
        return this.gates.ownersBreak();
    }

    public boolean generatedGatesBreakable() {
        return this.gates.generatedBreakable();
    }

    public int eventHorizonLight() {
        return this.gates.eventHorizonLight();
    }

    /// The server's values for gate properties (by property id) and the chevron count ([#CHEVRONS]), for gates
    /// without their own.
    public Map<Identifier, JsonElement> gateDefaults() {
        // Raw JSON, still to be decoded by each property's codec; entries with ids no gate
        // property knows are kept too.
        return this.gates.defaults();
    }

    public int toolRange() {
        return this.tools.range();
    }

    /// Whether wormholes are logged; whether a wormhole whose gate breaks jumps to another gate of its cell; how
    /// many chunks around an open gate stay loaded; whether owners may break their gates; whether structures'
    /// gates can be broken; the light a horizon gives behind a shut iris; the server's gate defaults.
    public record Gates(boolean logEvents, boolean wormholesJump, int chunkLoadingRange, boolean ownersBreak,
                        boolean generatedBreakable, int eventHorizonLight, Map<Identifier, JsonElement> defaults) {

        public static final Gates DEFAULTS = new Gates(false, true, 2, true, false, 12, Map.of());

        /**
         * Passes the defaults through as JSON trees, so each one can be decoded later by its
         * property's own codec. Any ops but JsonOps, such as NBT, is refused both ways.
         */
        private static final Codec<JsonElement> JSON = new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final JsonElement input) {
                // The unchecked cast holds because ops is JsonOps, whose T is JsonElement. The
                // copy lets the written tree change without touching the stored value.
                return ops == JsonOps.INSTANCE ? DataResult.success((T) input.deepCopy())
                        : DataResult.error(() -> "Gate defaults are written as JSON only");
            }

            @Override
            public <T> DataResult<JsonElement> parse(final DynamicOps<T> ops, final T input) {
                // The copy keeps the stored value apart from the tree the file was parsed into.
                return input instanceof JsonElement json ? DataResult.success(json.deepCopy())
                        : DataResult.error(() -> "Gate defaults are read from JSON only");
            }
        };

        /**
         * Chunk loading takes 0 to 8 and horizon light 1 to 15; a value outside fails the whole
         * file, as load() shows.
         */
        public static final Codec<Gates> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                field("log_events", Codec.BOOL, DEFAULTS.logEvents).forGetter(Gates::logEvents),
                field("wormholes_jump", Codec.BOOL, DEFAULTS.wormholesJump).forGetter(Gates::wormholesJump),
                field("chunk_loading_range", Codec.intRange(0, 8), DEFAULTS.chunkLoadingRange).forGetter(Gates::chunkLoadingRange),
                field("owners_break", Codec.BOOL, DEFAULTS.ownersBreak).forGetter(Gates::ownersBreak),
                field("generated_breakable", Codec.BOOL, DEFAULTS.generatedBreakable).forGetter(Gates::generatedBreakable),
                field("event_horizon_light", Codec.intRange(1, 15), DEFAULTS.eventHorizonLight).forGetter(Gates::eventHorizonLight),
                field("defaults", Codec.unboundedMap(Identifier.CODEC, JSON).validate(Gates::checkDefaults), DEFAULTS.defaults)
                        .forGetter(Gates::defaults)
        ).apply(instance, Gates::new));

        public Gates {
            // Copied into an unmodifiable LinkedHashMap: later changes to the caller's map don't
            // reach it, and the file's order is kept.
            defaults = Collections.unmodifiableMap(new LinkedHashMap<>(defaults));
        }

        /// Each default a gate property or the chevron count knows must be a value it takes; defaults for other
        /// mods' properties are kept as they are.
        private static DataResult<Map<Identifier, JsonElement>> checkDefaults(final Map<Identifier, JsonElement> defaults) {
            // Every bad default is collected before failing, so one message names them all, joined
            // with `; `.
            final List<String> errors = new ArrayList<>();
            defaults.forEach((id, value) -> {
                // `sgcraft:chevrons` is checked against 1 to 9; any other id is checked with the
                // codec of the gate property of that id.
                final Optional<Codec<?>> codec = id.equals(CHEVRONS) ? Optional.of(Codec.intRange(1, 9))
                        : GateProperties.all().stream().filter(property -> property.id().equals(id)).findFirst()
                          .map(GateProperty::codec);
                // An id no property knows has no codec and passes unchecked. Values are only
                // checked here; the map keeps the raw JSON.
                codec.ifPresent(check -> check.parse(JsonOps.INSTANCE, value).ifError(error -> errors.add(id + ": " + error.message())));
            });
            return errors.isEmpty() ? DataResult.success(defaults) : DataResult.error(() -> String.join("; ", errors));
        }
    }

    /// The energy a naquadah item gives; rates of the bridges to other energy systems; the cost multipliers of
    /// the eighth and ninth chevrons; dial costs.
    public record Energy(double perNaquadah, BridgeRates bridgeRates, Multipliers multipliers, DialCosts dialCosts) {

        public static final Energy DEFAULTS = new Energy(10_000.0, BridgeRates.DEFAULTS, Multipliers.DEFAULTS, DialCosts.DEFAULTS);

        /**
         * per_naquadah may be 0 or more; a missing section or key takes its default.
         */
        public static final Codec<Energy> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                field("per_naquadah", atLeast(0.0), DEFAULTS.perNaquadah).forGetter(Energy::perNaquadah),
                field("bridge_rates", BridgeRates.CODEC, BridgeRates.DEFAULTS).forGetter(Energy::bridgeRates),
                field("multipliers", Multipliers.CODEC, Multipliers.DEFAULTS).forGetter(Energy::multipliers),
                field("dial_costs", DialCosts.CODEC, DialCosts.DEFAULTS).forGetter(Energy::dialCosts)
        ).apply(instance, Energy::new));
    }

    /// FE per gate energy unit, coming in and going out, and the thousands of gate energy the converter moves a tick.
    public record BridgeRates(double feInPerGe, double feOutPerGe, double converter) {

        public static final BridgeRates DEFAULTS = new BridgeRates(4.0, 4.0, 1.0);

        /**
         * All three rates must be above 0, whereas the multipliers and per_naquadah may be 0.
         */
        public static final Codec<BridgeRates> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                field("fe_in_per_ge", positive(), DEFAULTS.feInPerGe).forGetter(BridgeRates::feInPerGe),
                field("fe_out_per_ge", positive(), DEFAULTS.feOutPerGe).forGetter(BridgeRates::feOutPerGe),
                field("converter", positive(), DEFAULTS.converter).forGetter(BridgeRates::converter)
        ).apply(instance, BridgeRates::new));
    }

    /// What dialing another world of the group, and another group, multiplies a dial's cost by.
    public record Multipliers(double interWorld, double otherGroup) {

        /**
         * Another world of the group doubles a dial's cost, another group quadruples it: 1,000
         * becomes 2,000 or 4,000.
         */
        public static final Multipliers DEFAULTS = new Multipliers(2.0, 4.0);

        public static final Codec<Multipliers> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                field("inter_world", atLeast(0.0), DEFAULTS.interWorld).forGetter(Multipliers::interWorld),
                field("other_group", atLeast(0.0), DEFAULTS.otherGroup).forGetter(Multipliers::otherGroup)
        ).apply(instance, Multipliers::new));
    }

    /// How far, in blocks, the tools reach.
    public record Tools(int range) {

        public static final Tools DEFAULTS = new Tools(16);

        /**
         * The range takes 1 to 64 blocks.
         */
        public static final Codec<Tools> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                field("range", Codec.intRange(1, 64), DEFAULTS.range).forGetter(Tools::range)
        ).apply(instance, Tools::new));
    }

    /// The devices' settings, each in its own top-level section of the file; the clients are sent all but the rings'.
    public record Options(ZpmSettings zpm, MalpSettings malp, ZatSettings zat, RingSettings rings, JumperSettings jumper) {

        public static final Options DEFAULTS = new Options(ZpmSettings.DEFAULTS, MalpSettings.DEFAULTS, ZatSettings.DEFAULTS,
                                                           RingSettings.DEFAULTS, JumperSettings.DEFAULTS);

        /**
         * A MapCodec, merged into SGConfig's own fields: `zpm`, `malp`, `zat`, `rings` and
         * `jumper` sit beside `gates`, not under an `options` key.
         */
        public static final MapCodec<Options> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                field("zpm", ZpmSettings.CODEC, ZpmSettings.DEFAULTS).forGetter(Options::zpm),
                field("malp", MalpSettings.CODEC, MalpSettings.DEFAULTS).forGetter(Options::malp),
                field("zat", ZatSettings.CODEC, ZatSettings.DEFAULTS).forGetter(Options::zat),
                field("rings", RingSettings.CODEC, RingSettings.DEFAULTS).forGetter(Options::rings),
                field("jumper", JumperSettings.CODEC, JumperSettings.DEFAULTS).forGetter(Options::jumper)
        ).apply(instance, Options::new));
    }

    /// World generation: naquadah ore; the chance, in percent, that a swamp hut or a desert pyramid is built with a
    /// gate; and the worlds whose structure gates get a Tok'ra or not (`false`), every world left out getting one.
    public record Worldgen(NaquadahOreSettings naquadahOre, double structureGateChance, Map<Identifier, Boolean> tokraWorlds) {

        /**
         * A 25 percent chance by default; 0 builds no structure gates, 100 gives every swamp hut
         * and desert pyramid one.
         */
        public static final Worldgen DEFAULTS = new Worldgen(NaquadahOreSettings.DEFAULTS, 25.0, Map.of());

        /**
         * The chance may be any value from 0 to 100; tokra_worlds only needs the worlds set to
         * false.
         */
        public static final Codec<Worldgen> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                field("naquadah_ore", NaquadahOreSettings.CODEC, NaquadahOreSettings.DEFAULTS).forGetter(Worldgen::naquadahOre),
                field("structure_gate_chance", Codec.doubleRange(0.0, 100.0), DEFAULTS.structureGateChance)
                        .forGetter(Worldgen::structureGateChance),
                field("tokra_worlds", Codec.unboundedMap(Identifier.CODEC, Codec.BOOL), DEFAULTS.tokraWorlds)
                        .forGetter(Worldgen::tokraWorlds)
        ).apply(instance, Worldgen::new));

        public Worldgen {
            // Copied into an unmodifiable LinkedHashMap, so later changes to the caller's map
            // don't reach it and the file's order is kept.
            tokraWorlds = Collections.unmodifiableMap(new LinkedHashMap<>(tokraWorlds));
        }
    }
}
