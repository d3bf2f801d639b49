/*
 * Checks the timing and geometry a gate dial runs on, with no world. Chevrons covers
 * ChevronSpacing: the spacing chosen from the camouflage slots, and squeeze, which moves angles
 * from the 40-degree layout onto a tighter spacing. RingSpeed covers DialStyle.turnTicks and how
 * GateDial.Schedule builds the lock tick of each symbol, for the dialing gate and the gate dialed,
 * from those turns plus LOCK_TICKS and OPEN_DELAY. It also checks where each style places the
 * symbols. The last test checks that OriGate's fixed rhythm adds up to WHOOSH for every address
 * length and both sync values.
 */
package com.valsalor.sgcraft.mod.gate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.address.Symbol;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.mojang.serialization.JsonOps;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

class DialTimingTest {

    @Nested
    class Chevrons {

        @Test
        void camouflageDrawsTheLowestChevronsOfNineUp() {
            // With all five camouflage slots empty, a nine-chevron gate keeps the 40-degree
            // spacing.
            final SimpleContainer camouflage = new SimpleContainer(5);
            assertEquals(40.0, ChevronSpacing.of(9, camouflage));
            // A slab in the last slot narrows a nine-chevron gate to 33 degrees, while a
            // seven-chevron gate stays at 40.
            camouflage.setItem(4, new ItemStack(blockItem("test_slab", new SlabBlock(properties("test_slab")))));
            assertEquals(33.0, ChevronSpacing.of(9, camouflage));
            assertEquals(40.0, ChevronSpacing.of(7, camouflage));
            // A full block in the first slot brings an eight-chevron gate down to 30 degrees.
            camouflage.setItem(0, new ItemStack(blockItem("test_stone", new Block(properties("test_stone")))));
            assertEquals(30.0, ChevronSpacing.of(8, camouflage));
        }

        @Test
        void squeezingKeepsTopAndBottomAndMovesEachChevronToItsSpacing() {
            for (int position = 0; position < 9; position++) {
                // For every position, squeezing that position's angle from the 40-degree layout
                // lands on the same position's angle at 30 degrees.
                assertEquals(ChevronSpacing.angle(position, 30.0), ChevronSpacing.squeeze(ChevronSpacing.angle(position, 40.0), 30.0), 1.0E-9);
            }
            // The top (90), the bottom (-90) and the top one turn further on (450) are fixed
            // points of the squeeze.
            assertEquals(90.0, ChevronSpacing.squeeze(90.0, 30.0), 1.0E-9);
            assertEquals(-90.0, ChevronSpacing.squeeze(-90.0, 30.0), 1.0E-9);
            assertEquals(450.0, ChevronSpacing.squeeze(450.0, 30.0), 1.0E-9);
            // Past the chevrons the ring stretches to meet the bottom.
            assertEquals(-90.0 + 0.5 * 60.0, ChevronSpacing.squeeze(-80.0, 30.0), 1.0E-9);
        }
    }

    @Nested
    class RingSpeed {

        @Test
        void theRingTurnsTheShorterWayAtItsSpeed() {
            // These expectations fit four degrees per tick at speed 1, turning the shorter way. 0
            // to 180 takes 45 ticks. 350 to 30 is 40 degrees, so 10 ticks. 40 degrees at speed 2
            // is 5 ticks. No turn still costs 1 tick. 180 degrees at speed 0.1 takes 450 ticks.
            assertEquals(45, DialStyle.turnTicks(0.0, 180.0, 1.0));
            assertEquals(10, DialStyle.turnTicks(350.0, 30.0, 1.0));
            assertEquals(5, DialStyle.turnTicks(0.0, -40.0, 2.0));
            assertEquals(1, DialStyle.turnTicks(20.0, 20.0, 1.0));
            assertEquals(450, DialStyle.turnTicks(0.0, 180.0, 0.1));
        }

        @Test
        void aGateTakesARingSpeedOfUpToAFullTurn() {
            // The ring-speed property's codec has to accept 360, a full turn.
            assertTrue(GateProperties.RING_SPEED.codec().encodeStart(JsonOps.INSTANCE, 360.0).isSuccess());
        }

        @Test
        void aStandardDialLocksBothGatesAsTheRingBringsEachSymbolUp() {
            final List<Symbol> symbols = Address.parse("AB@").orElseThrow().symbols();
            final GateDial.Schedule slow = GateDial.Schedule.of(DialStyle.PEGASUS, 0.0, 1.0, symbols, DialMode.STANDARD, true);
            // The first lock comes after the turn from angle 0 to the first symbol. The second
            // adds the LOCK_TICKS pause and then the turn from the first symbol to the second.
            final int first = DialStyle.turnTicks(0.0, DialStyle.PEGASUS.position(symbols.get(0)), 1.0);
            final int second = first + GateDial.LOCK_TICKS + DialStyle.turnTicks(DialStyle.PEGASUS.position(symbols.get(0)),
                                                                                   DialStyle.PEGASUS.position(symbols.get(1)), 1.0);
            // In a standard dial the dialing gate and the gate dialed lock each symbol at the same
            // tick.
            assertArrayEquals(slow.dialer(), slow.target());
            assertEquals(first, slow.dialer()[0]);
            assertEquals(second, slow.dialer()[1]);
            // The wormhole opens OPEN_DELAY ticks after the last symbol locks.
            assertEquals(slow.dialer()[2] + GateDial.OPEN_DELAY, slow.open());
            // Twice the speed, half the turning.
            final GateDial.Schedule fast = GateDial.Schedule.of(DialStyle.PEGASUS, 0.0, 2.0, symbols, DialMode.STANDARD, true);
            // Doubling the speed halves the first turn, rounding up: for example, 45 ticks become
            // 23.
            assertEquals((first + 1) / 2, fast.dialer()[0]);
        }

        @Test
        void aQuickDialLocksTheDialingGateAtOnceAndTheGateDialedInTurn() {
            final List<Symbol> symbols = Address.parse("ABCD-EF@").orElseThrow().symbols();
            final GateDial.Schedule quick = GateDial.Schedule.of(DialStyle.MILKY_WAY, 0.0, 1.0, symbols, DialMode.QUICK, true);
            for (int index = 0; index < symbols.size(); index++) {
                // In quick mode the dialing gate locks every symbol at tick 1, while the target's
                // locks come strictly one after another.
                assertEquals(1, quick.dialer()[index]);
                assertTrue(index == 0 || quick.target()[index] > quick.target()[index - 1]);
            }
            assertTrue(quick.open() > quick.target()[symbols.size() - 1]);
            // An Ori gate keeps its rhythm however it is asked to dial.
            assertEquals(OriGate.WHOOSH, GateDial.Schedule.of(DialStyle.ORI, 0.0, 1.0, symbols, DialMode.QUICK, false).open());
        }

        @Test
        void everySymbolHasAGlyphAndAnArchOfItsOwn() {
            // The Universe positions are shifted by 1000 so they can't collide with Milky Way
            // positions in the same set. A size of twice COUNT then shows that each style gives
            // every symbol a position of its own.
            final Set<Double> places = new HashSet<>();
            for (int index = 0; index < Symbol.COUNT; index++) {
                final Symbol symbol = new Symbol(index);
                // Turning a symbol into its glyph and back has to give the same symbol.
                assertEquals(symbol, DialStyle.milkyWaySymbol(DialStyle.milkyWayGlyph(symbol)));
                places.add(DialStyle.MILKY_WAY.position(symbol));
                places.add(1000.0 + DialStyle.UNIVERSE.position(symbol));
            }
            assertEquals(2 * Symbol.COUNT, places.size());
            assertEquals(0, DialStyle.milkyWayGlyph(Symbol.GIZA));
            assertEquals(0.0, DialStyle.universeOffset(0));
        }
    }

    @Test
    void anOriDialWhooshesOnTimeWhateverItDials() {
        // Every address length from 6 to 9 is tried with both sync values.
        for (final int sync : new int[] {OriGate.SYNC_NEAR, OriGate.SYNC_FAR}) {
            for (int symbols = 6; symbols <= 9; symbols++) {
                int held = 0;
                for (int index = 0; index < symbols; index++) {
                    // Each symbol is held for its symbolTicks plus one tick.
                    held += OriGate.symbolTicks(symbols, index, sync) + 1;
                }
                // The gaps between symbols, the sync plus one, CLOSING and the held ticks always
                // add up to WHOOSH, whatever the address length.
                assertEquals(OriGate.WHOOSH, (symbols - 1) * OriGate.GAP + sync + 1 + OriGate.CLOSING + held);
                final int[] locks = OriGate.lockTicks(symbols, sync);
                // The last lock from lockTicks, plus CLOSING, also lands on WHOOSH.
                assertEquals(OriGate.WHOOSH, locks[symbols - 1] + OriGate.CLOSING);
            }
        }
        // For a nine-symbol address the indices run from 0 to 8, so index 9 is refused.
        assertThrows(IllegalArgumentException.class, () -> OriGate.symbolTicks(9, 9, OriGate.SYNC_NEAR));
    }

    /**
     * Gives each test block a registry key of its own under the "test" namespace.
     */
    private static BlockBehaviour.Properties properties(final String path) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("test", path)));
    }

    /**
     * Wraps a test block in a BlockItem that has its own item key, so it can fill a camouflage
     * slot.
     */
    private static Item blockItem(final String path, final Block block) {
        return new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("test", path))));
    }
}
