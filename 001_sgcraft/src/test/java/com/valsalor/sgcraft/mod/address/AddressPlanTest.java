/*
 * Tests address settings and the plan of symbols built from them. Settings are parsed from JSON
 * literals as the config's "addresses" section. The tests check how groups and worlds are dealt
 * symbols, how recorded symbols survive changes, the limits on groups and worlds, and edits made
 * to the file through AddressChanges. A plan's result is read from its groups, the symbol of each
 * world and the problems it reports.
 */
package com.valsalor.sgcraft.mod.address;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.address.Symbol;
import com.valsalor.sgcraft.mod.SGConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

class AddressPlanTest {

    /**
     * Worlds are only keys; the plan takes them as a list, so none has to exist.
     */
    private static final ResourceKey<Level> ABYDOS = world("abydos");
    private static final ResourceKey<Level> CHULAK = world("chulak");
    private static final ResourceKey<Level> ATLANTIS = world("atlantis");

    private static ResourceKey<Level> world(final String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("sgcraft", name));
    }

    /**
     * Wraps the JSON as the "addresses" value of a whole config; an empty result means the codec
     * refused the settings, which the refusal checks rely on.
     */
    private static Optional<AddressSettings> parse(final String json) {
        return SGConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"addresses\": " + json + "}"))
                .result().map(SGConfig::addresses);
    }

    private static Symbol symbol(final char name) {
        return Symbol.of(name).orElseThrow();
    }

    /**
     * Problems are matched by key, the PROBLEM prefix and then the kind, as PROBLEM +
     * "group_full".
     */
    private static boolean has(final AddressPlan plan, final String kind) {
        return plan.problems().stream().anyMatch(problem -> problem.key().equals(AddressPlan.PROBLEM + kind));
    }

    @Test
    void settingsByWorldAndRefusals() {
        final AddressSettings settings = parse("""
                {"cell_chunks": 4, "groups": {"pegasus": {"symbol": "p"}},
                 "worlds": {"sgcraft:atlantis": {"group": "pegasus", "point_of_origin": ""}, "minecraft:the_end": {"secret_layout": true}}}
                """).orElseThrow();
        // The overworld gets cell_chunks 4 and the origin "@"; Atlantis its empty origin; the End
        // keeps "@" with its layout secret.
        assertEquals(new AddressLayout(4, "@"), settings.layoutOf(Level.OVERWORLD));
        assertEquals(new AddressLayout(4, ""), settings.layoutOf(ATLANTIS));
        assertEquals(new AddressLayout(4, "@", true), settings.layoutOf(Level.END));
        assertEquals("pegasus", settings.groupOf(ATLANTIS));
        assertEquals("default", settings.groupOf(ABYDOS));
        // The symbol written "p" is read back as "P".
        assertEquals(Optional.of("P"), settings.groups().get("pegasus").symbol());
        // Refused: zero cell chunks, a two-character origin, a group name with a space and
        // capitals, and a two-character symbol.
        for (final String bad : List.of("{\"cell_chunks\": 0}", "{\"point_of_origin\": \"AB\"}", "{\"groups\": {\"Bad Name\": {}}}",
                                        "{\"groups\": {\"pegasus\": {\"symbol\": \"PP\"}}}")) {
            assertTrue(parse(bad).isEmpty(), bad);
        }
    }

    @Test
    void groupsAndWorldsAreDealtSymbols() {
        final AddressSettings settings = parse("""
                {"groups": {"destiny": {}, "pegasus": {"symbol": "A"}}, "worlds": {"sgcraft:atlantis": {"group": "pegasus"}}}
                """).orElseThrow();
        // Atlantis is in pegasus; Abydos and Chulak fall in default.
        final AddressPlan plan = AddressPlan.of(settings, AddressPlan.Recorded.NONE, List.of(ABYDOS, ATLANTIS, CHULAK));
        assertTrue(plan.problems().isEmpty(), plan.problems()::toString);
        // Groups come in name order; default holds GIZA, pegasus its chosen A, and destiny, given
        // none, is dealt B.
        assertEquals(List.of(new AddressPlan.Group("default", Symbol.GIZA), new AddressPlan.Group("destiny", symbol('B')),
                             new AddressPlan.Group("pegasus", symbol('A'))), plan.groups());
        // In default, Abydos is dealt A and Chulak B; Atlantis also has A, so symbols need only
        // differ within a group.
        assertEquals(Optional.of(symbol('A')), plan.symbolOf(ABYDOS));
        assertEquals(Optional.of(symbol('B')), plan.symbolOf(CHULAK));
        assertEquals(Optional.of(symbol('A')), plan.symbolOf(ATLANTIS));

        // A world naming an undefined group falls back to default and reports unknown_group.
        final AddressPlan unknown = AddressPlan.of(parse("{\"worlds\": {\"sgcraft:atlantis\": {\"group\": \"pegasus\"}}}").orElseThrow(),
                                                   AddressPlan.Recorded.NONE, List.of(ATLANTIS));
        assertEquals("default", unknown.groupOf(ATLANTIS));
        assertTrue(has(unknown, "unknown_group"));
        // Clearing default's symbol with "" leaves GIZA and reports default_cleared.
        final AddressPlan cleared = AddressPlan.of(parse("{\"groups\": {\"default\": {\"symbol\": \"\"}}}").orElseThrow(),
                                                   AddressPlan.Recorded.NONE, List.of());
        assertEquals(Symbol.GIZA, cleared.group("default").orElseThrow().symbol());
        assertTrue(has(cleared, "default_cleared"));
    }

    @Test
    void recordedSymbolsStayAndStayersWinClashes() {
        // On record, default holds GIZA and destiny Q, though the settings give destiny no symbol.
        final Map<String, Symbol> groups = new LinkedHashMap<>(Map.of("default", Symbol.GIZA));
        groups.put("destiny", symbol('Q'));
        final Map<ResourceKey<Level>, Symbol> dealt = new LinkedHashMap<>();
        dealt.put(ABYDOS, symbol('A'));
        dealt.put(ATLANTIS, symbol('B'));
        final AddressSettings settings = parse("""
                {"groups": {"destiny": {}, "pegasus": {"symbol": "P"}}, "worlds": {"sgcraft:atlantis": {"group": "pegasus"}}}
                """).orElseThrow();
        // Abydos is on record but not among the server's worlds; Atlantis was dealt B with no
        // group on record and is now in pegasus; Chulak is new to default.
        final AddressPlan plan = AddressPlan.of(settings, new AddressPlan.Recorded(groups, dealt, Map.of()), List.of(CHULAK, ATLANTIS));
        assertEquals(symbol('Q'), plan.group("destiny").orElseThrow().symbol());
        assertEquals(Optional.of(symbol('A')), plan.symbolOf(ABYDOS), "kept though the server lacks it");
        assertEquals(Optional.of(symbol('B')), plan.symbolOf(ATLANTIS), "kept in its new group");
        assertEquals(Optional.of(symbol('B')), plan.symbolOf(CHULAK), "dealt B, freed by Atlantis leaving");
        // Building again from the plan's own record, without Atlantis, gives the same groups.
        assertEquals(plan.groups(), AddressPlan.of(settings, plan.recorded(), List.of(CHULAK)).groups());

        // Both worlds are on record with C, Atlantis in pegasus and Chulak in default; both now go
        // to pegasus, so C clashes and Chulak is dealt A instead.
        final Map<ResourceKey<Level>, Symbol> clashing = new LinkedHashMap<>();
        clashing.put(CHULAK, symbol('C'));
        clashing.put(ATLANTIS, symbol('C'));
        final AddressPlan clashed = AddressPlan.of(parse("""
                {"groups": {"pegasus": {}}, "worlds": {"sgcraft:atlantis": {"group": "pegasus"}, "sgcraft:chulak": {"group": "pegasus"}}}
                """).orElseThrow(), new AddressPlan.Recorded(groups, clashing, Map.of(ATLANTIS, "pegasus", CHULAK, "default")),
                List.of(ATLANTIS, CHULAK));
        assertEquals(Optional.of(symbol('C')), clashed.symbolOf(ATLANTIS), "stayed in its group");
        assertEquals(Optional.of(symbol('A')), clashed.symbolOf(CHULAK), "moved in");
    }

    @Test
    void limits() {
        // Builds {"groups": {"g0": {}, ..., "g38": {}}}, 39 groups joined by commas.
        final String many = IntStream.range(0, 39).mapToObj(i -> "\"g" + i + "\": {}")
                .reduce("{\"groups\": {", (json, group) -> json + (json.endsWith("{") ? "" : ", ") + group) + "}}";
        final AddressPlan groups = AddressPlan.of(parse(many).orElseThrow(), AddressPlan.Recorded.NONE, List.of());
        // With default that is 40 groups asked for; the plan holds 39, leaving g38 out with
        // too_many_groups.
        assertEquals(39, groups.groups().size());
        assertTrue(groups.group("g38").isEmpty() && has(groups, "too_many_groups"));

        // Both groups ask for P; pegasus keeps it and ori is left out with symbol_taken.
        final AddressPlan clash = AddressPlan.of(parse("{\"groups\": {\"pegasus\": {\"symbol\": \"P\"}, \"ori\": {\"symbol\": \"P\"}}}")
                .orElseThrow(), AddressPlan.Recorded.NONE, List.of());
        assertTrue(clash.group("ori").isEmpty() && has(clash, "symbol_taken"));

        // 40 worlds all in default: the first 39 are dealt symbols, @ last, and the 40th gets none
        // and reports group_full.
        final List<ResourceKey<Level>> worlds = new ArrayList<>();
        IntStream.rangeClosed(0, 39).forEach(i -> worlds.add(world("world_" + i)));
        final AddressPlan full = AddressPlan.of(AddressSettings.DEFAULTS, AddressPlan.Recorded.NONE, worlds);
        assertEquals(Optional.of(Symbol.GIZA), full.symbolOf(worlds.get(38)), "@ is dealt last");
        assertTrue(full.symbolOf(worlds.get(39)).isEmpty() && has(full, "group_full"));
    }

    @Test
    void editsToTheFile() {
        // Each change edits this one JsonObject, which is then parsed with SGConfig's codec to
        // check what it holds.
        final JsonObject file = new JsonObject();
        final Identifier atlantis = ATLANTIS.identifier();
        AddressChanges.edit(file, new AddressChanges.Change(AddressChanges.Kind.CREATE_GROUP, Optional.empty(), "pegasus", "P"));
        AddressChanges.edit(file, new AddressChanges.Change(AddressChanges.Kind.WORLD_GROUP, Optional.of(atlantis), "pegasus", ""));
        AddressChanges.edit(file, new AddressChanges.Change(AddressChanges.Kind.POINT_OF_ORIGIN, Optional.of(atlantis), "", "A"));
        AddressSettings read = SGConfig.CODEC.parse(JsonOps.INSTANCE, file).getOrThrow().addresses();
        assertEquals("pegasus", read.groupOf(ATLANTIS));
        assertEquals("A", read.layoutOf(ATLANTIS).pointOfOrigin());

        // Removing pegasus sends Atlantis back to default, but its point of origin stays.
        AddressChanges.edit(file, new AddressChanges.Change(AddressChanges.Kind.REMOVE_GROUP, Optional.empty(), "pegasus", ""));
        read = SGConfig.CODEC.parse(JsonOps.INSTANCE, file).getOrThrow().addresses();
        assertEquals("default", read.groupOf(ATLANTIS));
        assertEquals("A", read.layoutOf(ATLANTIS).pointOfOrigin());

        // Once the last world setting is cleared, emptied "worlds" and "groups" objects are
        // removed from the file, not left empty.
        AddressChanges.edit(file, new AddressChanges.Change(AddressChanges.Kind.CLEAR_ORIGIN, Optional.of(atlantis), "", ""));
        assertFalse(file.getAsJsonObject("addresses").has("worlds") || file.getAsJsonObject("addresses").has("groups"), file::toString);
    }
}
