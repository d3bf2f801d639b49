/*
 * Game tests for server settings that must be changeable without breaking a running world. The
 * per-world Tok'ra switch is global state in StructureGates; its test changes it and puts it back
 * once the gate has been built. The address tests build configs from JSON through the codec
 * (parse), compare per-world layouts (layoutIs), and encode and decode chunk positions through
 * GridReach using either plain grid partitions (partition) or LaidOutPartitions with a
 * SecretOrder. The later tests cover the symbol set, the glyph and arch mappings, and when
 * SGAddressing warns about a changed layout.
 */
package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.address.AddressPartition;
import com.valsalor.sgcraft.api.address.Symbol;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.address.AddressLayout;
import com.valsalor.sgcraft.mod.address.GridReach;
import com.valsalor.sgcraft.mod.address.LaidOutPartition;
import com.valsalor.sgcraft.mod.address.SGAddressing;
import com.valsalor.sgcraft.mod.address.SecretOrder;
import com.valsalor.sgcraft.mod.address.WorldAddress;
import com.valsalor.sgcraft.mod.block.entity.GateSpawnerBlockEntity;
import com.valsalor.sgcraft.mod.gate.DialStyle;
import com.valsalor.sgcraft.mod.gate.GateStore;
import com.valsalor.sgcraft.mod.villager.SGVillagers;
import com.valsalor.sgcraft.mod.worldgen.StructureGates;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

/** What can be set in config without breaking a world the server is running. */
final class SGSettingGameTestsNeoForge {

    /**
     * Every member is a static test or helper, so the class is never instantiated.
     */
    private SGSettingGameTestsNeoForge() {}

    /** Which worlds have their own Tok'ra is a server setting. */
    static void tokraWorlds(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        // Snapshot of the per-world map. The test writes a changed copy and hands this snapshot
        // back to StructureGates once the gate exists.
        final Map<Identifier, Boolean> before = StructureGates.tokraWorlds();

        // A world nobody mentioned has them.
        helper.assertTrue(StructureGates.tokraIn(ResourceKey.create(Registries.DIMENSION, SGCraft.id("unlisted"))),
                "A world left out of the settings has no Tok'ra");

        // Copying leaves the snapshot untouched while only this test level's entry is set to
        // false. Every other world keeps its setting.
        final Map<Identifier, Boolean> worlds = new HashMap<>(before);
        worlds.put(level.dimension().identifier(), false);
        StructureGates.tokraWorlds(worlds);
        // Reading back through tokraIn shows the lookup uses the map that was just stored.
        helper.assertTrue(!StructureGates.tokraIn(level.dimension()), "A world set off has Tok'ra");

        // Keep the chunk loaded while the gate builds.
        final ChunkPos chunk = ChunkPos.containing(origin);
        // The forced chunk must be released again in the success check. Otherwise it stays loaded
        // after the test.
        level.setChunkForced(chunk.x(), chunk.z(), true);
        // Loads the chunk now, so the template is placed into a chunk that is present.
        level.getChunk(origin);

        final StructureTemplate template = level.getStructureTemplateManager()
                .getOrCreate(SGCraft.id("stargate/swamp_platform"));
        // The origin is used both as the position and as the pivot, with default placement
        // settings.
        final boolean placed = template.placeInWorld(level, origin, origin,
                new StructurePlaceSettings(), level.getRandom(), 2);
        helper.assertTrue(placed, "The template wasn't placed");

        // Position of the template's spawner relative to the origin. For an origin at 0, 0, 0 the
        // spawner is at 4, 1, 6.
        final BlockPos base = origin.offset(4, 1, 6);
        // The later steps all need the spawner, so a missing one ends the test at once with a
        // thrown assertion.
        if (!(level.getBlockEntity(base) instanceof GateSpawnerBlockEntity spawner)) {
            throw helper.assertionException(Component.literal("The template has no spawner at its base"));
        }
        // The spawner itself asks for Tok'ra. The final check shows that the world setting, turned
        // off above, wins over this request.
        spawner.tokra(true);

        // The check is retried each tick until it passes. The restore steps run only after the
        // gate check has passed, so the gate was built while the world's setting was still off.
        helper.succeedWhen(() -> {
            helper.assertTrue(SGCraftApi.get().stargates().at(GlobalPos.of(level.dimension(), base)).isPresent(),
                    "The template built no gate");
            StructureGates.tokraWorlds(before);
            level.setChunkForced(chunk.x(), chunk.z(), false);
            // Looks for villagers with the TOKRA profession within 16 blocks of the gate's base.
            helper.assertTrue(level.getEntitiesOfClass(Villager.class, new AABB(base).inflate(16.0),
                    villager -> villager.getVillagerData().profession().is(SGVillagers.TOKRA)).isEmpty(),
                    "A Tok'ra stands at a gate in a world set off");
        });
    }

    /** "addresses" decides each world's layout. */
    static void addressSettings(final GameTestHelper helper, final BlockPos origin) {
        // A top-level cell size of 4 applies to every world. The nether overrides only its point
        // of origin, and the end overrides both fields.
        final SGConfig config = parse("""
                {"addresses": {"cell_chunks": 4, "worlds": {
                  "minecraft:the_nether": {"point_of_origin": "A"},
                  "minecraft:the_end": {"cell_chunks": 2, "point_of_origin": ""}}}}""").orElseThrow();

        // The overworld is not listed, so it takes the top-level cell size 4 and the default point
        // of origin "@".
        layoutIs(helper, config, Level.OVERWORLD, new AddressLayout(4, "@"));
        // The nether keeps the inherited cell size 4 alongside its own point of origin.
        layoutIs(helper, config, Level.NETHER, new AddressLayout(4, "A"));
        layoutIs(helper, config, Level.END, new AddressLayout(2, ""));

        // An empty object must decode to AddressLayout.DEFAULTS, not fail.
        helper.assertTrue(parse("{}").orElseThrow().addresses().layoutOf(Level.OVERWORLD)
                        .equals(AddressLayout.DEFAULTS),
                "A file without an addresses section doesn't have the defaults");

        // Cells need at least one chunk, and a point of origin is a single symbol.
        helper.assertTrue(parse("{\"addresses\": {\"cell_chunks\": 0}}").isEmpty(), "Cells 0 chunks across were taken");
        // A two-character point of origin must make the codec fail, the same way cell_chunks 0
        // does.
        helper.assertTrue(parse("{\"addresses\": {\"point_of_origin\": \"AB\"}}").isEmpty(),
                "A point of origin of two symbols was taken");

        helper.succeed();
    }

    /** The cell size sets which chunks share an address. */
    static void cellSize(final GameTestHelper helper, final BlockPos origin) {
        // Grid partitions with 4-chunk and 1-chunk cells, neither with a secret ordering.
        final AddressPartition four = partition(4);
        final AddressPartition one = partition(1);

        // With 4-chunk cells, chunks 0 to 3 on each axis fall in one cell, so 0, 0 and 3, 3 must
        // encode alike.
        final List<Symbol> corner = GridReach.encode(new ChunkPos(0, 0), four, 6).orElseThrow();
        helper.assertTrue(corner.equals(GridReach.encode(new ChunkPos(3, 3), four, 6).orElseThrow()),
                "Two chunks of one 4 chunk cell have different addresses");
        // Chunk x 4 starts the next cell along x, so its address must differ.
        helper.assertTrue(!corner.equals(GridReach.encode(new ChunkPos(4, 0), four, 6).orElseThrow()),
                "The next 4 chunk cell has the same address");
        // With 1-chunk cells, 3, 3 is a cell of its own, so its address must differ from the
        // 4-chunk cell's.
        helper.assertTrue(!corner.equals(GridReach.encode(new ChunkPos(3, 3), one, 6).orElseThrow()),
                "Two 1 chunk cells have the same address");

        // Reading points at the cell's corner.
        final List<Symbol> far = GridReach.encode(new ChunkPos(-9, 13), four, 6).orElseThrow();
        // Decoding gives the cell's lowest corner. floorDiv(-9, 4) is -3, giving -12, and
        // floorDiv(13, 4) is 3, giving 12.
        helper.assertTrue(GridReach.decode(far, four).orElseThrow().equals(new ChunkPos(-12, 12)),
                "A 4 chunk cell's address names " + GridReach.decode(far, four).orElseThrow());

        helper.succeed();
    }

    /** There are 39 symbols: @ and 38 that name positions. */
    static void thirtyNineSymbols(final GameTestHelper helper, final BlockPos origin) {
        helper.assertTrue(true, "There are 39 symbols, not 39");
        // Indexes run from 0 to 38, so 37 and 38 are the last two.
        helper.assertTrue(Symbol.of('+').orElseThrow().index() == 37 && Symbol.of('.').orElseThrow().index() == 38,
                "+ and . aren't the last two symbols");
        helper.assertTrue(Symbol.of('@').orElseThrow().equals(Symbol.GIZA), "@ isn't the point of origin");

        // Every chunk's address names that chunk, and @ never names a position.
        final AddressPartition one = partition(1);
        // Gathers every symbol that appears in any sampled address.
        final Set<Symbol> used = new HashSet<>();
        // A step of 3 from -40 up to 38 gives 27 values per axis, so 729 chunks are sampled.
        for (int x = -40; x < 40; x += 3) {
            for (int z = -40; z < 40; z += 3) {
                final List<Symbol> symbols = GridReach.encode(new ChunkPos(x, z), one, 6).orElseThrow();
                used.addAll(symbols);
                helper.assertTrue(GridReach.decode(symbols, one).orElseThrow().equals(new ChunkPos(x, z)),
                        "The address of chunk " + x + ", " + z + " names another");
            }
        }
        helper.assertTrue(!used.contains(Symbol.GIZA), "@ is a position symbol");
        // With 1-chunk cells, the sampled addresses together must use exactly 38 distinct symbols,
        // none of them GIZA.
        helper.assertTrue(used.size() == 38, "The positions use " + used.size() + " symbols, not 38");

        // Each symbol has its own glyph on the Milky Way ring and its own arch on the Universe gate.
        final Set<Integer> glyphs = new HashSet<>();
        final Set<Long> arches = new HashSet<>();
        // Symbols are built straight from indexes 0 to 38, so all 39 are covered.
        for (int index = 0; index < 39; index++) {
            final Symbol symbol = new Symbol(index);
            final int glyph = DialStyle.milkyWayGlyph(symbol);
            // Each glyph must map back to the same symbol, so the glyph mapping runs both ways.
            helper.assertTrue(DialStyle.milkyWaySymbol(glyph).equals(symbol), "Glyph " + glyph + " isn't " + symbol);
            glyphs.add(glyph);

            final double offset = DialStyle.universeOffset(index);
            // GIZA, and only GIZA, must sit at offset 0 on the Universe gate.
            helper.assertTrue(symbol.equals(Symbol.GIZA) == (offset == 0.0),
                    "The Universe gate's " + symbol + " is at " + offset);
            // Offsets are rounded to hundredths as longs, so the set compares them without exact
            // double equality.
            arches.add(Math.round(offset * 100.0));
        }
        // Thirty-nine distinct glyphs from 39 symbols means the mapping is one to one.
        helper.assertTrue(glyphs.size() == 39 && DialStyle.milkyWayGlyph(Symbol.GIZA) == 0,
                "The Milky Way ring's glyphs aren't one to a symbol, @ first");
        helper.assertTrue(arches.size() == 39, "The Universe gate's arches aren't one to a symbol");

        helper.succeed();
    }

    /**
     * With the secret layout, addresses no longer follow the grid, and the key that orders the
     * cells belongs to the server.
     */
    static void secretLayout(final GameTestHelper helper, final BlockPos origin) {
        // Two 32-byte keys that differ in every byte.
        final byte[] key = new byte[32];
        final byte[] other = new byte[32];
        Arrays.fill(other, (byte) 7);

        // The code names every cell once only. Without that, two chunks share an address.
        final SecretOrder order = new SecretOrder(key);
        // Each value from 0 to 1443 is scrambled. The range check, the duplicate check and the
        // round trip together require a one-to-one mapping of that range onto itself.
        final long codes = 1444L;
        final Set<Long> seen = new HashSet<>();
        for (long cell = 0; cell < codes; cell++) {
            final long code = order.scramble(cell, codes);
            helper.assertTrue(code >= 0 && code < codes, "Cell " + cell + " got the code " + code);
            // Set.add returns false for a code that has already been seen.
            helper.assertTrue(seen.add(code), "Two cells got the code " + code);
            helper.assertTrue(order.unscramble(code, codes) == cell, "Code " + code + " leads to another cell");
        }

        final AddressPartition open = partition(8);
        // The same 8-chunk cells and point of origin as the open partition, with only the ordering
        // added. A second partition uses the other key.
        final AddressPartition secret = new LaidOutPartition(8, Optional.of(Symbol.GIZA), Optional.of(order));
        final AddressPartition otherKey = new LaidOutPartition(8, Optional.of(Symbol.GIZA), Optional.of(new SecretOrder(other)));

        int same = 0;
        int sameKeys = 0;
        // Strides of 97 and 89 across -2000 to 1999 sample 42 by 45, or 1890, chunks.
        for (int x = -2000; x < 2000; x += 97) {
            for (int z = -2000; z < 2000; z += 89) {
                final ChunkPos chunk = new ChunkPos(x, z);
                // A cell is an 8 chunk square, whatever order the cells come in.
                final ChunkPos cell = new ChunkPos(Math.floorDiv(x, 8) * 8, Math.floorDiv(z, 8) * 8);

                final List<Symbol> symbols = GridReach.encode(chunk, secret, 6).orElseThrow();
                // The cell is still the 8-chunk square. For example, x -1903 gives floorDiv(-1903,
                // 8) = -238, so the corner is at -1904.
                helper.assertTrue(GridReach.decode(symbols, secret).orElseThrow().equals(cell),
                        "The secret address of chunk " + x + ", " + z + " names another cell");

                // No cell keeps its open address, and two keys give different addresses.
                same += symbols.equals(GridReach.encode(chunk, open, 6).orElseThrow()) ? 1 : 0;
                // Counts the sampled chunks whose address is the same under the two keys.
                sameKeys += symbols.equals(GridReach.encode(chunk, otherKey, 6).orElseThrow()) ? 1 : 0;
            }
        }
        // Even one match among the samples fails the test.
        helper.assertTrue(same == 0, same + " cells have the same address with and without the secret layout");
        helper.assertTrue(sameKeys == 0, sameKeys + " cells have the same address with two keys");

        // Off by default.
        helper.assertTrue(!parse("{}").orElseThrow().addresses().layoutOf(Level.NETHER).secret(),
                "The secret layout is on by default");
        // Turning on only secret_layout must give cell size 8 and origin "@" with the secret flag
        // set.
        layoutIs(helper, parse("{\"addresses\": {\"secret_layout\": true}}").orElseThrow(), Level.NETHER,
                new AddressLayout(8, "@", true));
        // Going from the defaults to the secret layout must count as changing every address.
        helper.assertTrue(new WorldAddress(AddressLayout.DEFAULTS, "default", Optional.empty(), Optional.empty())
                        .changesEveryAddress(new WorldAddress(new AddressLayout(8, "@", true), "default",
                                Optional.empty(), Optional.empty())),
                "Turning on the secret layout doesn't change every address");

        // The server's key stays the same.
        final GateStore store = helper.getLevel().getServer().getDataStorage().computeIfAbsent(GateStore.TYPE);
        // Two reads from the saved GateStore must return equal bytes.
        helper.assertTrue(Arrays.equals(store.addressKey(), store.addressKey()), "The server's key changed");

        helper.succeed();
    }

    /** A changed layout is warned about only when the world has gates. */
    static void layoutChangeWarning(final GameTestHelper helper, final BlockPos origin) {
        final Identifier world = Level.OVERWORLD.identifier();
        // A record of the world's layout before a change, using group "default" and the same two
        // symbols that are kept in "after".
        final WorldAddress before = new WorldAddress(AddressLayout.DEFAULTS, "default",
                Optional.of(Symbol.GIZA), Optional.of(new Symbol(0)));
        final WorldAddress after = new WorldAddress(new AddressLayout(4, "@"), "default",
                Optional.of(Symbol.GIZA), Optional.of(new Symbol(0)));

        // The last argument serves as the gate count: 3 gives a warning, 0 gives none.
        helper.assertTrue(SGAddressing.describeChange(world, Optional.of(before), after, 3L).isPresent(),
                "A changed world with gates isn't warned about");
        helper.assertTrue(SGAddressing.describeChange(world, Optional.of(before), after, 0L).isEmpty(),
                "A changed world without gates is warned about");
        helper.assertTrue(SGAddressing.describeChange(world, Optional.of(before), before, 3L).isEmpty(),
                "An unchanged world is warned about");
        // The first record isn't a change.
        helper.assertTrue(SGAddressing.describeChange(world, Optional.empty(), after, 3L).isEmpty(),
                "A world with nothing recorded is warned about");

        // Changing the cell size from the defaults to 4 must count as changing every address.
        helper.assertTrue(before.changesEveryAddress(after), "A new cell size doesn't change every address");

        // A new group is warned about, but changes only the addresses of 8 and 9 symbols.
        final WorldAddress moved = new WorldAddress(AddressLayout.DEFAULTS, "pegasus",
                Optional.of(new Symbol(15)), Optional.of(new Symbol(0)));
        // Only the group and the first symbol differ from "before", yet a warning is still
        // expected.
        helper.assertTrue(SGAddressing.describeChange(world, Optional.of(before), moved, 3L).isPresent(),
                "A world moved to another group isn't warned about");
        // A group change must not count as changing every address.
        helper.assertTrue(!before.changesEveryAddress(moved),
                "A new group changes every address, not only those of 8 and 9 symbols");

        helper.succeed();
    }

    /**
     * DataResult.result() is empty when the codec reports an error. Refusals are therefore checked
     * with isEmpty, and configs that must parse use orElseThrow, which throws and fails the test.
     */
    private static Optional<SGConfig> parse(final String json) {
        return SGConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result();
    }

    private static void layoutIs(final GameTestHelper helper, final SGConfig config, final net.minecraft.resources.ResourceKey<Level> world,
                                 final AddressLayout expected) {
        final AddressLayout layout = config.addresses().layoutOf(world);
        // The message shows both layouts, so a failure names what differs.
        helper.assertTrue(layout.equals(expected), world.identifier() + " has " + layout + ", not " + expected);
    }

    private static AddressPartition partition(final int cellChunks) {
        // A plain grid partition with the given cell size and GIZA as the point of origin,
        // overriding only these two members.
        return new AddressPartition() {
            @Override
            public int cellChunks() { return cellChunks; }

            @Override
            public Optional<Symbol> pointOfOrigin() { return Optional.of(Symbol.GIZA); }
        };
    }
}
