/*
 * Checks how gate positions become symbol addresses and back. SGAddressing builds an address for a
 * position as seen from a given world, resolves it to a world and chunk cell, and adds or drops
 * the extra world and keeping symbols. GridReach packs a chunk cell into position symbols, and
 * LaidOutPartition sets the cell size, the closing symbol and an optional SecretOrder scramble.
 * describeChange words the warning given when a world's layout changes. The last test restarts a
 * server with a changed config to see that warning reach standard error.
 */
package com.valsalor.sgcraft.mod.address;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.address.AddressPartition;
import com.valsalor.sgcraft.api.address.Symbol;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.gate.GateTestWorld;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

class AddressingTest {

    /**
     * A dimension that the test servers never register, used to show that an unknown world gets no
     * address.
     */
    private static final ResourceKey<Level> ABYDOS = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("sgcraft", "abydos"));
    /**
     * One 32-byte key shared by every test here, so SGAddressing and SecretOrder give the same
     * results on each run.
     */
    private static final byte[] KEY = new byte[32];

    /**
     * Cells the given number of chunks wide, closed by GIZA and left unscrambled, so encodings can
     * be compared with and without a SecretOrder.
     */
    private static AddressPartition grid(final int cells) {
        return new LaidOutPartition(cells, Optional.of(Symbol.GIZA), Optional.empty());
    }

    /**
     * Uses the full count of position symbols and throws if the chunk can't be reached, which
     * keeps the loops below short.
     */
    private static List<Symbol> encode(final int x, final int z, final AddressPartition partition) {
        return GridReach.encode(new ChunkPos(x, z), partition, GridReach.POSITION_SYMBOLS).orElseThrow();
    }

    @Test
    void addressFromAPositionLeadsBackToItsCell() {
        final SGAddressing addressing = SGAddressing.of(AddressSettings.DEFAULTS, AddressPlan.Recorded.NONE,
                                                        List.of(Level.OVERWORLD, Level.NETHER), KEY);
        final GlobalPos gate = GlobalPos.of(Level.OVERWORLD, new BlockPos(1000, 64, -3000));
        // Seen from its own world the address has 7 symbols ending in GIZA. It resolves to the
        // corner of the gate's 8-chunk cell: block x 1000 is chunk 62, which rounds down to 56,
        // and block z -3000 is chunk -188, which rounds down to -192.
        final Address here = addressing.addressOf(gate, Level.OVERWORLD).orElseThrow();
        assertEquals(7, here.size());
        assertEquals(Symbol.GIZA, here.symbols().getLast());
        assertEquals(new SGAddressing.Target(Level.OVERWORLD, new ChunkPos(56, -192)),
                     addressing.resolve(here, Level.OVERWORLD).orElseThrow());
        // Printing the address and parsing the text must give back an equal address.
        assertEquals(Address.parse(here.toString()), Optional.of(here));
    }

    @Test
    void otherWorldsNeedTheirSymbolAndKeptAddressesDialFromAnywhere() {
        final SGAddressing addressing = SGAddressing.of(AddressSettings.DEFAULTS, AddressPlan.Recorded.NONE,
                                                        List.of(Level.OVERWORLD, Level.NETHER), KEY);
        final GlobalPos gate = GlobalPos.of(Level.OVERWORLD, new BlockPos(5, 64, 5));
        // From the Nether one more symbol is needed, making 8, and that address must reach the
        // same cell as the 7-symbol one dialed within the overworld.
        final Address fromNether = addressing.addressOf(gate, Level.NETHER).orElseThrow();
        assertEquals(8, fromNether.size());
        assertEquals(addressing.resolve(fromNether, Level.NETHER), addressing.resolve(addressing.addressOf(gate, Level.OVERWORLD).orElseThrow(), Level.OVERWORLD));

        final Address nearby = addressing.addressOf(gate, Level.OVERWORLD).orElseThrow();
        // lasting adds a further symbol, making 9, so the same cell is reached from the Nether
        // too. shortest turns it back into the 7-symbol form for dialing within the gate's own
        // world.
        final Address kept = addressing.lasting(nearby, Level.OVERWORLD);
        assertEquals(9, kept.size());
        assertEquals(addressing.resolve(nearby, Level.OVERWORLD), addressing.resolve(kept, Level.NETHER));
        // Dialed from the Nether, the 7-symbol address names no world, so it must not land in the
        // overworld.
        assertTrue(addressing.resolve(nearby, Level.NETHER).filter(target -> target.world().equals(Level.OVERWORLD)).isEmpty());
        assertEquals(nearby, addressing.shortest(kept, Level.OVERWORLD));
        // A world the server doesn't know has no symbol to be reached by.
        assertTrue(addressing.addressOf(GlobalPos.of(ABYDOS, BlockPos.ZERO), Level.OVERWORLD).isEmpty());
    }

    @Test
    void thirtyNineSymbolsAndTheirText() {
        // '+' and '.' take the last two indexes, 37 and 38, and '@' reads as GIZA.
        assertEquals(39, Symbol.COUNT);
        assertEquals(37, Symbol.of('+').orElseThrow().index());
        assertEquals(38, Symbol.of('.').orElseThrow().index());
        assertEquals(Symbol.GIZA, Symbol.of('@').orElseThrow());
        // Parsing ignores case, and printing splits nine symbols into groups of 4, 3 and 2. A
        // tenth symbol, or a character outside the set, makes parsing fail.
        assertEquals("ABCD-EFG-HI", Address.parse("abcdefghi").orElseThrow().toString());
        assertTrue(Address.parse("ABCD-EFG-HIJ").isEmpty(), "ten symbols");
        assertTrue(Address.parse("AB!").isEmpty());

        // Near the origin, every position symbol turns up, @ never, and each chunk reads back as itself.
        final Set<Symbol> used = new HashSet<>();
        // Steps of 3 from -40 to 38 cover both signs on both axes with 1-chunk cells. The 38
        // symbols counted are all 39 except GIZA.
        for (int x = -40; x < 40; x += 3) {
            for (int z = -40; z < 40; z += 3) {
                final List<Symbol> symbols = encode(x, z, grid(1));
                used.addAll(symbols);
                assertEquals(new ChunkPos(x, z), GridReach.decode(symbols, grid(1)).orElseThrow());
            }
        }
        assertFalse(used.contains(Symbol.GIZA));
        assertEquals(38, used.size());
    }

    @Test
    void cellsShareAnAddressAndReachIsBounded() {
        // With 4-chunk cells, chunks 0 and 3 share a cell and chunk 4 starts the next one.
        // Decoding gives the cell corner, so (-9, 13) returns as (floorDiv(-9, 4) * 4,
        // floorDiv(13, 4) * 4) = (-12, 12).
        assertEquals(encode(0, 0, grid(4)), encode(3, 3, grid(4)));
        assertNotEquals(encode(0, 0, grid(4)), encode(4, 0, grid(4)));
        assertEquals(new ChunkPos(-12, 12), GridReach.decode(encode(-9, 13, grid(4)), grid(4)).orElseThrow());
        // Five symbols fail because the count is odd. Chunk x 30,000 fails with six symbols, past
        // the 38^3 cells the message names, and two GIZA symbols don't decode as a position.
        assertTrue(GridReach.encode(new ChunkPos(0, 0), grid(1), 5).isEmpty(), "odd count");
        assertTrue(GridReach.encode(new ChunkPos(30_000, 0), grid(1), 6).isEmpty(), "beyond 38^3 cells");
        assertTrue(GridReach.decode(List.of(Symbol.GIZA, Symbol.GIZA), grid(1)).isEmpty());
    }

    @Test
    void secretOrderIsAKeyedBijection() {
        final SecretOrder order = new SecretOrder(KEY);
        final Set<Long> seen = new HashSet<>();
        // 1444 is 38 squared. Each cell must map to a distinct code inside the range, which makes
        // scramble a permutation, and unscramble must undo it.
        for (long cell = 0; cell < 1444; cell++) {
            final long code = order.scramble(cell, 1444);
            assertTrue(code >= 0 && code < 1444 && seen.add(code));
            assertEquals(cell, order.unscramble(code, 1444));
        }
        // A second key, different from KEY, to show that the scrambled symbols depend on the key.
        final byte[] other = new byte[32];
        Arrays.fill(other, (byte) 7);
        final AddressPartition secret = new LaidOutPartition(8, Optional.of(Symbol.GIZA), Optional.of(order));
        final AddressPartition otherKey = new LaidOutPartition(8, Optional.of(Symbol.GIZA), Optional.of(new SecretOrder(other)));
        // Steps of 397 from -2000 reach both signs. Each position still decodes to its 8-chunk
        // corner; for example x = -1603 gives floorDiv(-1603, 8) * 8 = -1608. Its symbols must
        // differ from both the unscrambled encoding and the other key's.
        for (int x = -2000; x < 2000; x += 397) {
            final List<Symbol> symbols = encode(x, -x, secret);
            assertEquals(new ChunkPos(Math.floorDiv(x, 8) * 8, Math.floorDiv(-x, 8) * 8), GridReach.decode(symbols, secret).orElseThrow());
            assertNotEquals(encode(x, -x, grid(8)), symbols);
            assertNotEquals(encode(x, -x, otherKey), symbols);
        }
    }

    @Test
    void layoutChangesAreWarnedAboutOnlyForWorldsWithGates() {
        final Identifier world = Level.OVERWORLD.identifier();
        // before uses the default layout, smaller shrinks the cell to 4 chunks, and moved keeps
        // the layout but takes another world symbol.
        final WorldAddress before = new WorldAddress(AddressLayout.DEFAULTS, "default", Optional.of(Symbol.GIZA), Optional.of(new Symbol(1)));
        final WorldAddress smaller = new WorldAddress(new AddressLayout(4, "@"), "default", Optional.of(Symbol.GIZA), Optional.of(new Symbol(1)));
        final WorldAddress moved = new WorldAddress(AddressLayout.DEFAULTS, "pegasus", Optional.of(new Symbol(15)), Optional.of(new Symbol(1)));
        // A smaller cell warns that every address changed, and a new world symbol gives a message
        // mentioning 8 and 9. Nothing is said when the world has no gates, when nothing changed,
        // or when no earlier layout was recorded.
        assertTrue(SGAddressing.describeChange(world, Optional.of(before), smaller, 3L).orElseThrow().getString().contains("every address"));
        assertTrue(SGAddressing.describeChange(world, Optional.of(before), moved, 3L).orElseThrow().getString().contains("8 and 9"));
        assertTrue(SGAddressing.describeChange(world, Optional.of(before), smaller, 0L).isEmpty());
        assertTrue(SGAddressing.describeChange(world, Optional.of(before), before, 3L).isEmpty());
        assertTrue(SGAddressing.describeChange(world, Optional.empty(), smaller, 3L).isEmpty());
        // A layout built with its third argument true counts as changing every address even at the
        // same 8 chunks, while moving the world symbol alone does not.
        assertTrue(before.changesEveryAddress(new WorldAddress(new AddressLayout(8, "@", true), "default", Optional.empty(), Optional.empty())));
        assertFalse(before.changesEveryAddress(moved));
    }

    @Test
    void aServerStartingWithNewCellsWarnsOfTheWorldsWithGates(@TempDir final Path config) throws IOException {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is swapped for a buffer to catch the warning and restored in finally, so
        // a failure here doesn't leave later tests printing into the buffer.
        final PrintStream err = System.err;
        try (GateTestWorld world = new GateTestWorld(config)) {
            world.place(new BlockPos(0, 64, 0), FrontAndTop.NORTH_UP);
            // Stopping first records the default layout with one gate on it. The config file then
            // asks for 4-chunk cells before the server starts again.
            SGServer.stopped(world.server);
            Files.writeString(config.resolve(SGConfig.FILE_NAME), "{\"addresses\": {\"cell_chunks\": 4}}");
            System.setErr(new PrintStream(log, true));
            SGServer.starting(world.server);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Addresses of minecraft:overworld: every address of its 1 gates changed"), log::toString);
    }
}
