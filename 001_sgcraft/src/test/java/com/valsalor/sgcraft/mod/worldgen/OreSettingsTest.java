/*
 * Checks NaquadahOreSettings as a config section: its codec round-trips, fills missing fields from
 * DEFAULTS and rejects bad world patterns or counts. World patterns decide which dimensions get
 * ore, with exclusions winning over inclusions. Counts can be read and replaced one at a time, and
 * only valid patterns are accepted. The last case sends a change through SettingsCatalog and
 * checks it reaches both NaquadahOre's live settings and the saved config.
 */
package com.valsalor.sgcraft.mod.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.TestPlatform;
import com.valsalor.sgcraft.mod.settings.SettingsCatalog;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

class OreSettingsTest {

    /**
     * A dimension outside the minecraft namespace, used to check that the default patterns take in
     * other mods' worlds.
     */
    private static final ResourceKey<Level> MOON = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("example", "moon"));

    private static NaquadahOreSettings read(final String json) {
        return NaquadahOreSettings.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    @Test
    void theSectionReadsWhatItWritesAndFillsWhatIsLeftOut() {
        // Differs from DEFAULTS in one count, the world list and the old-worlds flag, so the round
        // trip covers all three kinds of field.
        final NaquadahOreSettings custom = NaquadahOreSettings.Count.MAX_ISOLATED_NODES.with(NaquadahOreSettings.DEFAULTS, 5)
                .withWorlds(List.of("example:*", "!example:moon")).withAddOresToExistingWorlds(false);
        assertEquals(custom, NaquadahOreSettings.CODEC.parse(JsonOps.INSTANCE,
                NaquadahOreSettings.CODEC.encodeStart(JsonOps.INSTANCE, custom).getOrThrow()).getOrThrow());
        // A JSON object with one field still decodes, taking every other value from DEFAULTS.
        assertEquals(NaquadahOreSettings.Count.MAX_ISOLATED_NODES.with(NaquadahOreSettings.DEFAULTS, 5), read("{\"max_isolated_nodes\": 5}"));
    }

    @Test
    void theSectionRefusesBadPatternsAndCounts() {
        // An upper-case namespace, negative odds and 65 nodes under lava are each out of range, so
        // parsing reports an error instead of a value.
        assertTrue(NaquadahOreSettings.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"worlds\": [\"Example:moon\"]}")).isError());
        assertTrue(NaquadahOreSettings.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"gen_isolated_odds\": -1}")).isError());
        assertTrue(NaquadahOreSettings.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"max_nodes_under_lava\": 65}")).isError());
    }

    @Test
    void patternsTakeWorldsInAndOut() {
        final NaquadahOreSettings defaults = NaquadahOreSettings.DEFAULTS;
        assertTrue(defaults.generatesIn(Level.OVERWORLD));
        assertTrue(defaults.generatesIn(MOON));
        assertFalse(defaults.generatesIn(Level.NETHER));
        assertFalse(defaults.generatesIn(Level.END));

        final NaquadahOreSettings example = defaults.withWorlds(List.of("example:*", "!example:moon"));
        // The exclusion wins even though example:* would take the moon in.
        assertFalse(example.generatesIn(MOON), "A world taken out stays out, whatever takes it in");
        // Turning off the exclusion pattern lets the moon back in.
        assertTrue(example.withWorld("!example:moon", false).generatesIn(MOON));
        assertFalse(example.generatesIn(Level.OVERWORLD), "Only the namespace's worlds are taken in");
        assertTrue(defaults.withWorlds(List.of("minecraft:the_nether")).generatesIn(Level.NETHER));
        assertFalse(defaults.withEnableNaquadahOre(false).generatesIn(Level.OVERWORLD));
    }

    @Test
    void onlyWellFormedTextIsAPattern() {
        // A valid pattern has at most one leading "!" and then either "*" alone or namespace:path,
        // where "*" may only stand for the whole path.
        for (final String good : List.of("*", "!*", "example:*", "!example:moon", "minecraft:the_nether", "a_b:c/d.e-f")) {
            assertTrue(NaquadahOreSettings.isPattern(good), good);
        }
        for (final String bad : List.of("", "!", "!!a:b", "moon", "Example:moon", "example:*:*", "**", "example:", ":moon", "example:m*")) {
            assertFalse(NaquadahOreSettings.isPattern(bad), bad);
        }
        // withWorld refuses text that isn't a pattern instead of storing it.
        assertThrows(IllegalArgumentException.class, () -> NaquadahOreSettings.DEFAULTS.withWorld("moon", true));
    }

    @Test
    void countsAreReadAndChangedOneAtATime() {
        NaquadahOreSettings settings = NaquadahOreSettings.DEFAULTS;
        int value = 11;
        // Gives the counts 11, 12, 13 and 14 in declaration order; the assertion below proves
        // there are four, in the order under-lava odds, under-lava nodes, isolated odds, isolated
        // nodes.
        for (final NaquadahOreSettings.Count count : NaquadahOreSettings.Count.values()) {
            settings = count.with(settings, value++);
        }
        assertEquals(List.of(11, 12, 13, 14), List.of(settings.genUnderLavaOdds(), settings.maxNodesUnderLava(),
                                                      settings.genIsolatedOdds(), settings.maxIsolatedNodes()));
        assertEquals(13, NaquadahOreSettings.Count.GEN_ISOLATED_ODDS.get(settings));
        // Copied into a final local so the lambda below can use it.
        final NaquadahOreSettings start = settings;
        assertThrows(IllegalArgumentException.class, () -> NaquadahOreSettings.Count.MAX_NODES_UNDER_LAVA.with(start, -1));
    }

    @Test
    void changedSettingsReachTheOreAtOnce(@TempDir final Path config) {
        TestPlatform.install(config);
        final MinecraftServer minecraft = new MinecraftServer();
        NaquadahOre.prepare(minecraft);
        SGServer.starting(minecraft);
        try {
            final SettingsCatalog.Result result = SettingsCatalog.set(SGServer.require(), "worldgen.naquadah_ore.max_isolated_nodes", "5");
            assertTrue(result.saved(), () -> result.refusal().toString());
            assertEquals(5, NaquadahOreSettings.Count.MAX_ISOLATED_NODES.get(NaquadahOre.settings()));
            assertEquals(5, SGConfig.load().worldgen().naquadahOre().maxIsolatedNodes());

            // A refused value leaves the live setting at its default.
            assertTrue(SettingsCatalog.set(SGServer.require(), "worldgen.naquadah_ore.gen_isolated_odds", "-2").refusal().isPresent());
            assertEquals(NaquadahOreSettings.DEFAULTS.genIsolatedOdds(), NaquadahOre.settings().genIsolatedOdds());
        } finally {
            SGServer.stopped(minecraft);
            NaquadahOre.use(NaquadahOreSettings.DEFAULTS);
        }
    }
}
