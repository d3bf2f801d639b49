/*
 * SettingsCatalog is run against a server started through SGServer with a TestPlatform on a
 * temporary folder, and that server is stopped after each test. Settings are changed as string key
 * and value pairs, just as a command would pass them; the running config from
 * SGServer.require().config() is then compared with the file read back by SGConfig.load(), because
 * some changes apply at once and others only at the next start. The platform's sent list shows
 * which shared-settings packets reached joined players. The last test parses sectioned JSON
 * straight through SGConfig.CODEC.
 */
package com.valsalor.sgcraft.mod.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.TestPlatform;
import com.valsalor.sgcraft.mod.energy.DialCosts;
import com.valsalor.sgcraft.mod.zpm.ZpmSettings;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

class SettingsCatalogTest {

    @TempDir
    Path config;
    private MinecraftServer minecraft;
    private TestPlatform platform;

    @BeforeEach
    void start() {
        // The returned platform is kept so its sent list can be read once packets have gone out.
        this.platform = TestPlatform.install(this.config);
        this.minecraft = new MinecraftServer();
        SGServer.starting(this.minecraft);
    }

    @AfterEach
    void stop() {
        SGServer.stopped(this.minecraft);
    }

    private static void set(final String key, final String value) {
        final SettingsCatalog.Result result = SettingsCatalog.set(SGServer.require(), key, value);
        // A failure message gives the key and the refusal, which makes it plain which setting the
        // catalog turned down.
        assertTrue(result.saved() && result.refusal().isEmpty(), () -> key + ": " + result.refusal());
    }

    @Test
    void everyDefaultHasItsOwnKeyAndReadsBack() {
        // The defaults file has to exist already, because SGServer.starting has just run.
        assertTrue(Files.exists(this.config.resolve(SGConfig.FILE_NAME)), "The first start writes the defaults");
        final Set<String> keys = new HashSet<>();
        for (final SettingsCatalog.Setting setting : SettingsCatalog.all()) {
            // HashSet.add returns false on a key seen before, so two settings sharing a key fail
            // here.
            assertTrue(keys.add(setting.key()), setting.key());
            set(setting.key(), setting.defaultValue());
            assertEquals(setting.defaultValue(), setting.valueIn(SGConfig.load()), setting.key());
        }
        // These keys, one from each section, must appear in the catalog under exactly these names.
        assertTrue(keys.containsAll(Set.of("gates.wormholes_jump", "energy.dial_costs.per_chevron.energy", "addresses.cell_chunks",
                                           "zpm.tainted_explosion", "malp.tablet_drain")), keys::toString);
        // After every default has been written back through the catalog, the file reads equal to
        // SGConfig.DEFAULTS.
        assertEquals(SGConfig.DEFAULTS, SGConfig.load());
    }

    @Test
    void changesTakeEffectAtOnceOrAtTheNextStart() {
        set("gates.wormholes_jump", "false");
        // wormholes_jump takes effect both in the running config and in the file.
        assertFalse(SGServer.require().config().wormholesJump());
        assertFalse(SGConfig.load().wormholesJump());

        set("energy.dial_costs.per_chevron.energy", "150");
        // A dial cost applies at once; setting it back to 100 makes the file equal
        // DialCosts.DEFAULTS again, so 100 is the default per-chevron energy.
        assertEquals(150.0, SGServer.require().config().dialCosts().get(DialCosts.Kind.CHEVRON).energy());
        set("energy.dial_costs.per_chevron.energy", "100");
        assertEquals(DialCosts.DEFAULTS, SGConfig.load().dialCosts());

        set("remote_view.horizontal_radius", "40");
        // The file holds the new radius of 40, while the running config keeps 32 until the next
        // start.
        assertEquals(32, SGServer.require().config().remoteView().horizontalRadius());
        assertEquals(40, SGConfig.load().remoteView().horizontalRadius());

        // A shared setting reaches the players that joined, once, on the next tick.
        final ServerPlayer player = new ServerPlayer(this.minecraft, this.minecraft.overworld(),
                                                     new GameProfile(UUID.randomUUID(), "Daniel"));
        // Joining sends one packet, and the two zpm changes made before the next tick travel
        // together in one packet, so two ticks bring the count to 2.
        SGServer.joined(player);
        set("zpm.tainted_explosion", "12.5");
        set("zpm.capacity", "1.0e8");
        SGServer.tick(this.minecraft);
        SGServer.tick(this.minecraft);
        assertEquals(2, this.platform.sent.size(), "one on joining, one for the tick's changes");
        final ZpmSettings sent = ((SharedSettings.Packet) this.platform.sent.getLast()).values().zpm();
        // The capacity text 1.0e8 arrives as 100_000_000, the explosion as 12.5, and the third
        // value keeps 2.0 because it was never changed.
        assertEquals(new ZpmSettings(100_000_000L, 12.5F, 2.0), sent);
        SGServer.left(player);
        set("zpm.chest_chance", "3");
        SGServer.tick(this.minecraft);
        assertEquals(2, this.platform.sent.size(), "nothing to a player who left");
    }

    @Test
    void badValuesAreRefusedAndChangeNothing() {
        final SGConfig before = SGServer.require().config();
        // The refused changes are an unknown key, a word that isn't a boolean, a fraction, a range
        // of 9, a chance above 100, a zero rate, a negative energy, NaN and a two-letter point of
        // origin.
        for (final String[] change : new String[][] {
                {"gates.no_such_setting", "true"}, {"gates.wormholes_jump", "maybe"}, {"gates.chunk_loading_range", "1.5"},
                {"gates.chunk_loading_range", "9"}, {"zpm.chest_chance", "101"}, {"energy.bridge_rates.fe_in_per_ge", "0"},
                {"energy.per_naquadah", "-1"}, {"malp.tablet_drain", "NaN"}, {"addresses.point_of_origin", "AB"}}) {
            final SettingsCatalog.Result result = SettingsCatalog.set(SGServer.require(), change[0], change[1]);
            assertTrue(result.refusal().isPresent() && !result.saved(), change[0] + " = " + change[1]);
        }
        // Every one was refused, so the running config and the file both stay as they were.
        assertEquals(before, SGServer.require().config());
        assertEquals(SGConfig.DEFAULTS, SGConfig.load());
    }

    /// The game reads 1.5 as 1 for a whole number, so the catalog refuses the fraction; a whole number with a point is
    /// taken.
    @Test
    void aWholeNumberSettingRefusesAFraction() {
        final SettingsCatalog.Result fraction = SettingsCatalog.set(SGServer.require(), "gates.chunk_loading_range", "1.5");
        assertTrue(fraction.refusal().orElseThrow().getString().contains("a whole number"), fraction::toString);
        set("gates.chunk_loading_range", "2.0");
        assertEquals(2, SGServer.require().config().gates().chunkLoadingRange());
    }

    @Test
    void theFileIsSectionedAndLeftOutValuesTakeTheirDefaults() {
        // The JSON sets only some fields in a few sections, and every field left out must come
        // back as its default.
        final SGConfig config = SGConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("""
                {"energy": {"per_naquadah": 50000, "bridge_rates": {"fe_in_per_ge": 40, "fe_out_per_ge": 20},
                            "multipliers": {"inter_world": 3.5}},
                 "gates": {"log_events": true, "defaults": {"sgcraft:open_ticks": 1234, "sgcraft:chevrons": 9}},
                 "tools": {"range": 9}, "zpm": {"capacity": 1000}}""")).getOrThrow();
        assertEquals(50_000.0, config.energyPerNaquadah());
        assertEquals(3.5, config.interWorldMultiplier());
        assertEquals(SGConfig.DEFAULTS.otherGroupMultiplier(), config.otherGroupMultiplier());
        assertTrue(config.logStargateEvents() && config.toolRange() == 9);
        assertEquals(1000L, config.options().zpm().capacity());
        assertEquals(SGConfig.DEFAULTS.dialCosts(), config.dialCosts());
        assertEquals(40.0, config.fePerGeIn());
        assertEquals(20.0, config.fePerGeOut());
        // Both gate defaults are kept, one for open ticks and one for chevrons.
        assertEquals(2, config.gateDefaults().size());
        // Encoding the parsed config and parsing it again gives an equal config.
        assertEquals(config, SGConfig.CODEC.parse(JsonOps.INSTANCE, SGConfig.CODEC.encodeStart(JsonOps.INSTANCE, config).getOrThrow())
                .getOrThrow());
        // A gate default a property refuses makes the file unreadable; one no property knows is kept.
        assertTrue(SGConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"gates\": {\"defaults\": {\"sgcraft:open_ticks\": -1}}}")).isError());
        assertTrue(SGConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"gates\": {\"defaults\": {\"othermod:speed\": \"fast\"}}}")).isSuccess());
    }
}
