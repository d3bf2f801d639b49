/*
 * Game tests that run address-group settings and plans through the real config codec and planner.
 * register puts each test into a name-keyed map as a BiConsumer of helper and origin. Most tests
 * wrap a JSON snippet in an addresses section, parse it with SGConfig.CODEC, and pass the
 * settings, a Recorded state and a world list to AddressPlan.of. They then check the groups,
 * symbols and problem keys the plan reports. The edits test instead changes a JsonObject in place
 * through AddressChanges.edit and reads it back after each step; tests share only the three
 * constant world keys.
 */
package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.address.Symbol;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.address.AddressChanges;
import com.valsalor.sgcraft.mod.address.AddressPlan;
import com.valsalor.sgcraft.mod.address.AddressSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Game tests for address groups: their settings, the symbols the plan
 * deals them, the plan's limits and the edits made to the settings file.
 */
final class AddressGroupGameTestsNeoForge {

    /**
     * Dimension keys built through SGCraft.id; the tests rely on ATLANTIS matching the
     * "sgcraft:atlantis" keys written in the JSON snippets, which is how the settings reach these
     * worlds.
     */
    private static final ResourceKey<Level> ABYDOS = world("abydos");
    private static final ResourceKey<Level> CHULAK = world("chulak");
    private static final ResourceKey<Level> ATLANTIS = world("atlantis");

    private AddressGroupGameTestsNeoForge() {}

    /**
     * The map keys are the test names and the caller decides how they are run; a new test needs a
     * new unique key, since putting an existing key replaces the earlier test.
     */
    static void register(Map<String, BiConsumer<GameTestHelper, BlockPos>> tests) {
        tests.put("group_settings", AddressGroupGameTestsNeoForge::settings);
        tests.put("groups_get_symbols", AddressGroupGameTestsNeoForge::groupSymbols);
        tests.put("group_symbols_stay", AddressGroupGameTestsNeoForge::symbolsStay);
        tests.put("group_limits", AddressGroupGameTestsNeoForge::limits);
        tests.put("group_settings_edits", AddressGroupGameTestsNeoForge::edits);
    }

    private static ResourceKey<Level> world(String name) {
        return ResourceKey.create(Registries.DIMENSION, SGCraft.id(name));
    }

    /** Groups and the worlds' groups are read from the settings; bad names and symbols are refused. */
    static void settings(GameTestHelper helper, BlockPos origin) {
        // Destiny is an empty object, so the settings give it no symbol; Atlantis is placed
        // explicitly while Abydos isn't mentioned at all.
        AddressSettings addresses = parse("""
                {"groups": {"pegasus": {"symbol": "P"}, "destiny": {}},
                 "worlds": {"sgcraft:atlantis": {"group": "pegasus"}}}
                """).orElseThrow();
        helper.assertTrue(addresses.groupOf(ATLANTIS).equals("pegasus"), "Atlantis isn't in group pegasus");
        helper.assertTrue(addresses.groupOf(ABYDOS).equals("default"),
                "A world the settings put in no group isn't in the default group");
        helper.assertTrue(addresses.groups().get("pegasus").symbol().equals(Optional.of("P")),
                "Group pegasus doesn't have the symbol P");
        helper.assertTrue(addresses.groups().get("destiny").symbol().isEmpty(),
                "Group destiny has a symbol");
        // parse returns empty when the codec rejects the input, so isEmpty here means the whole
        // settings were refused, not just the bad group.
        helper.assertTrue(parse("{\"groups\": {\"Bad Name\": {}}}").isEmpty(),
                "A group named with capitals and a space was taken");
        helper.assertTrue(parse("{\"groups\": {\"pegasus\": {\"symbol\": \"PP\"}}}").isEmpty(),
                "A group symbol of two symbols was taken");
        helper.succeed();
    }

    /**
     * Groups and worlds are dealt symbols; a world set to a missing group
     * falls back to the default group.
     */
    static void groupSymbols(GameTestHelper helper, BlockPos origin) {
        AddressSettings addresses = parse("""
                {"groups": {"destiny": {}, "pegasus": {"symbol": "A"}},
                 "worlds": {"sgcraft:atlantis": {"group": "pegasus"}}}
                """).orElseThrow();
        // Nothing is recorded, so every symbol is dealt fresh; Abydos and Chulak fall in the
        // default group and Atlantis in pegasus.
        AddressPlan plan = AddressPlan.of(
                addresses, AddressPlan.Recorded.NONE, List.of(ABYDOS, ATLANTIS, CHULAK));
        helper.assertTrue(plan.problems().isEmpty(), "The plan has problems: " + plan.problems());
        // The default group gets GIZA without asking, pegasus gets the A it asked for, and
        // destiny, asking for nothing, is dealt B.
        groupIs(helper, plan, "default", Symbol.GIZA);
        groupIs(helper, plan, "pegasus", symbol('A'));
        groupIs(helper, plan, "destiny", symbol('B'));
        // World symbols are counted within each group: Atlantis holds A in pegasus while Abydos
        // also holds A in default.
        worldIs(helper, plan, ABYDOS, "default", 'A');
        worldIs(helper, plan, CHULAK, "default", 'B');
        worldIs(helper, plan, ATLANTIS, "pegasus", 'A');
        // With no groups section, pegasus doesn't exist; the plan still places Atlantis and
        // reports a problem whose key ends in .unknown_group.
        AddressPlan unknown = AddressPlan.of(
                parse("{\"worlds\": {\"sgcraft:atlantis\": {\"group\": \"pegasus\"}}}").orElseThrow(),
                AddressPlan.Recorded.NONE, List.of(ATLANTIS));
        helper.assertTrue(unknown.groupOf(ATLANTIS).equals("default"),
                "A world set to a missing group isn't in the default group");
        helper.assertTrue(has(unknown, "unknown_group"),
                "A world set to a missing group raises no problem");
        // The codec accepts an empty symbol on the default group, yet the plan keeps GIZA and adds
        // a default_cleared problem.
        AddressPlan cleared = AddressPlan.of(
                parse("{\"groups\": {\"default\": {\"symbol\": \"\"}}}").orElseThrow(),
                AddressPlan.Recorded.NONE, List.of());
        groupIs(helper, cleared, "default", Symbol.GIZA);
        helper.assertTrue(has(cleared, "default_cleared"), "Clearing the default group's symbol raises no warning");
        helper.succeed();
    }

    /**
     * Recorded symbols are kept, also for worlds the server doesn't have
     * this run and for worlds that moved to another group.
     */
    static void symbolsStay(GameTestHelper helper, BlockPos origin) {
        // Recorded state built by hand: group symbols and per-world symbols, in LinkedHashMaps so
        // their order is fixed.
        Map<String, Symbol> groups = new LinkedHashMap<>();
        groups.put("default", Symbol.GIZA);
        groups.put("destiny", symbol('Q'));
        Map<ResourceKey<Level>, Symbol> dealt = new LinkedHashMap<>();
        dealt.put(ABYDOS, symbol('A'));
        dealt.put(CHULAK, symbol('C'));
        dealt.put(ATLANTIS, symbol('B'));
        AddressPlan.Recorded recorded = new AddressPlan.Recorded(groups, dealt, Map.of());
        AddressSettings settings = parse("""
                {"groups": {"destiny": {}, "pegasus": {"symbol": "P"}},
                 "worlds": {"sgcraft:atlantis": {"group": "pegasus"}}}
                """).orElseThrow();
        // Abydos is recorded but missing from the world list, and Atlantis is recorded with B
        // while the settings now put it in pegasus.
        AddressPlan plan = AddressPlan.of(settings, recorded, List.of(CHULAK, ATLANTIS));
        // Destiny keeps its recorded symbol.
        groupIs(helper, plan, "destiny", symbol('Q'));
        worldIs(helper, plan, CHULAK, "default", 'C');
        // Abydos keeps its symbol, though the server doesn't have it this run.
        helper.assertTrue(plan.symbolOf(ABYDOS).equals(Optional.of(symbol('A'))),
                "A world the server doesn't have lost its symbol");
        // Atlantis keeps its recorded symbol in its new group.
        worldIs(helper, plan, ATLANTIS, "pegasus", 'B');
        // Two worlds recorded with one symbol end up in the same group:
        // the first keeps it, the other is dealt a new one.
        Map<ResourceKey<Level>, Symbol> clashing = new LinkedHashMap<>();
        // Both worlds carry C; the third map names pegasus for Atlantis and default for Chulak,
        // and the settings now put both in pegasus.
        clashing.put(ATLANTIS, symbol('C'));
        clashing.put(CHULAK, symbol('C'));
        Map<ResourceKey<Level>, String> moving = new LinkedHashMap<>();
        moving.put(ATLANTIS, "pegasus");
        moving.put(CHULAK, "default");
        AddressPlan clashed = AddressPlan.of(
                parse("""
                        {"groups": {"pegasus": {"symbol": "P"}},
                         "worlds": {"sgcraft:atlantis": {"group": "pegasus"},
                                    "sgcraft:chulak": {"group": "pegasus"}}}
                        """).orElseThrow(),
                new AddressPlan.Recorded(groups, clashing, moving),
                List.of(ATLANTIS, CHULAK));
        // Atlantis, first in both maps, keeps C; Chulak can't keep the same C in the same group
        // and is dealt A instead.
        worldIs(helper, clashed, ATLANTIS, "pegasus", 'C');
        worldIs(helper, clashed, CHULAK, "pegasus", 'A');
        helper.succeed();
    }

    /**
     * The plan's limits: the number of groups, a symbol asked for by two
     * groups, and the number of worlds in one group.
     */
    static void limits(GameTestHelper helper, BlockPos origin) {
        // Builds {"groups": {"g0": {}, ..., "g38": {}} with the closing braces added at the parse
        // call; only the first entry skips the comma.
        StringBuilder groups = new StringBuilder("{\"groups\": {");
        for (int i = 0; i < 39; i++) {
            groups.append(i == 0 ? "" : ", ").append("\"g").append(i).append("\": {}");
        }
        AddressPlan many = AddressPlan.of(
                parse(groups + "}}").orElseThrow(), AddressPlan.Recorded.NONE, List.of());
        // The default group plus g0 to g38 would make 40; the plan keeps 39, so g38, the last one,
        // is dropped and too_many_groups is raised.
        helper.assertTrue(many.groups().size() == 39,
                "The server has " + many.groups().size() + " groups, not 39");
        helper.assertTrue(many.group("g38").isEmpty(), "The group past the limit wasn't left out");
        helper.assertTrue(has(many, "too_many_groups"), "Too many groups raise no problem");
        // The second group asking for a taken symbol is left out.
        AddressPlan clash = AddressPlan.of(
                parse("{\"groups\": {\"pegasus\": {\"symbol\": \"P\"}, \"ori\": {\"symbol\": \"P\"}}}")
                        .orElseThrow(),
                AddressPlan.Recorded.NONE, List.of());
        // pegasus is listed first and keeps P; ori, asking for the same symbol, is dropped.
        helper.assertTrue(clash.group("ori").isEmpty(), "A group with another's symbol wasn't left out");
        helper.assertTrue(has(clash, "symbol_taken"), "Two groups with one symbol raise no problem");
        // 40 worlds in the default group: the last one gets no symbol.
        List<ResourceKey<Level>> worlds = new ArrayList<>();
        // i runs 0 to 39 inclusive, giving 40 world keys.
        for (int i = 0; i <= 39; i++) {
            worlds.add(world("world_" + i));
        }
        AddressPlan full = AddressPlan.of(AddressSettings.DEFAULTS, AddressPlan.Recorded.NONE, worlds);
        // Index 38 is the 39th world and still gets a symbol; index 39, the 40th, gets none, so
        // one group holds at most 39 worlds.
        helper.assertTrue(full.symbolOf(worlds.get(38)).isPresent(),
                "The last world within the limit has no symbol");
        helper.assertTrue(full.symbolOf(worlds.get(39)).isEmpty(),
                "The world past the limit has a symbol");
        helper.assertTrue(has(full, "group_full"), "A full group raises no warning");
        helper.succeed();
    }

    /**
     * Edits to the settings file: a group is created, a world is put in it,
     * and removing the group puts the world back in the default group.
     */
    static void edits(GameTestHelper helper, BlockPos origin) {
        // Starts from an empty object; the edits create the addresses section and whatever
        // subsections they need.
        JsonObject file = new JsonObject();
        Identifier atlantis = ATLANTIS.identifier();
        // Change takes the kind, an optional world, a group name and a value; the fields a kind
        // doesn't use are passed empty.
        AddressChanges.edit(file, new AddressChanges.Change(AddressChanges.Kind.CREATE_GROUP, Optional.empty(), "pegasus", "P"));
        AddressChanges.edit(file, new AddressChanges.Change(AddressChanges.Kind.WORLD_GROUP, Optional.of(atlantis), "pegasus", ""));
        AddressChanges.edit(file, new AddressChanges.Change(AddressChanges.Kind.POINT_OF_ORIGIN, Optional.of(atlantis), "", "A"));
        // read runs the edited file through the full config codec, so a badly shaped edit fails
        // the test here rather than at a later assertion.
        AddressSettings addresses = read(helper, file);
        helper.assertTrue(addresses.groupOf(ATLANTIS).equals("pegasus"), "Atlantis wasn't put in group pegasus");
        helper.assertTrue(addresses.layoutOf(ATLANTIS).pointOfOrigin().equals("A"),
                "Atlantis's point of origin wasn't set");
        // Removing the group hands the world back, keeping its layout.
        AddressChanges.edit(file, new AddressChanges.Change(AddressChanges.Kind.REMOVE_GROUP, Optional.empty(), "pegasus", ""));
        // Reading again checks what the file now holds, not the AddressSettings object read before
        // the removal.
        addresses = read(helper, file);
        helper.assertTrue(addresses.groupOf(ATLANTIS).equals("default"),
                "Removing a group left its world in it");
        helper.assertTrue(addresses.layoutOf(ATLANTIS).pointOfOrigin().equals("A"),
                "Removing a group dropped its world's point of origin");
        // Clearing the origin leaves empty sections, which must be removed.
        AddressChanges.edit(file, new AddressChanges.Change(AddressChanges.Kind.CLEAR_ORIGIN, Optional.of(atlantis), "", ""));
        // Once the origin is cleared Atlantis has nothing left in the file, so neither the worlds
        // nor the groups subsection may remain under addresses.
        var section = file.getAsJsonObject("addresses");
        helper.assertTrue(!section.has("worlds") && !section.has("groups"),
                "Empty sections were left in the file: " + file);
        helper.succeed();
    }

    /**
     * Unlike parse, a file that doesn't read fails the test at once, with its JSON in the message.
     */
    private static AddressSettings read(GameTestHelper helper, JsonObject file) {
        return SGConfig.CODEC.parse(JsonOps.INSTANCE, file).result()
                .map(SGConfig::addresses)
                .orElseThrow(() -> helper.assertionException(
                        Component.literal("The file doesn't read: " + file)));
    }

    /**
     * Wraps the snippet as the addresses value of a whole config, so each test writes only that
     * section; result() drops the codec's error, turning any rejection into empty, while malformed
     * JSON throws from JsonParser instead.
     */
    private static Optional<AddressSettings> parse(String json) {
        return SGConfig.CODEC
                .parse(JsonOps.INSTANCE, JsonParser.parseString("{\"addresses\": " + json + "}"))
                .result()
                .map(SGConfig::addresses);
    }

    /**
     * A character that names no symbol throws from orElseThrow and fails the test.
     */
    private static Symbol symbol(char name) {
        return Symbol.of(name).orElseThrow();
    }

    /**
     * Problem keys are matched only by their part after a dot, so tests name just the last
     * segment, such as group_full, and don't depend on the key's prefix.
     */
    private static boolean has(AddressPlan plan, String key) {
        return plan.problems().stream().anyMatch(problem -> problem.key().endsWith("." + key));
    }

    private static void groupIs(
            GameTestHelper helper, AddressPlan plan, String group, Symbol symbol) {
        // A missing group maps to empty, fails the equality, and shows as Optional.empty in the
        // message.
        Optional<Symbol> dealt = plan.group(group).map(AddressPlan.Group::symbol);
        helper.assertTrue(dealt.equals(Optional.of(symbol)),
                "Group " + group + " has " + dealt + ", not " + symbol);
    }

    private static void worldIs(
            GameTestHelper helper, AddressPlan plan, ResourceKey<Level> world, String group, char name) {
        // Membership is checked before the symbol; both messages name the world by its identifier
        // and show what the plan actually holds.
        helper.assertTrue(plan.groupOf(world).equals(group),
                world.identifier() + " is in group " + plan.groupOf(world) + ", not " + group);
        Optional<Symbol> dealt = plan.symbolOf(world);
        helper.assertTrue(dealt.equals(Optional.of(symbol(name))),
                world.identifier() + " has " + dealt + ", not " + name);
    }
}
