package com.valsalor.sgcraft.mod.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsalor.sgcraft.api.address.Symbol;

import java.util.HashSet;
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
            final SimpleContainer camouflage = new SimpleContainer(5);
            assertEquals(40.0, ChevronSpacing.of(9, camouflage));
            camouflage.setItem(4, new ItemStack(blockItem("test_slab", new SlabBlock(properties("test_slab")))));
            assertEquals(33.0, ChevronSpacing.of(9, camouflage));
            assertEquals(40.0, ChevronSpacing.of(7, camouflage));
            camouflage.setItem(0, new ItemStack(blockItem("test_stone", new Block(properties("test_stone")))));
            assertEquals(30.0, ChevronSpacing.of(8, camouflage));
        }

        @Test
        void squeezingKeepsTopAndBottomAndMovesEachChevronToItsSpacing() {
            for (int position = 0; position < 9; position++) {
                assertEquals(ChevronSpacing.angle(position, 30.0), ChevronSpacing.squeeze(ChevronSpacing.angle(position, 40.0), 30.0), 1.0E-9);
            }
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
            assertEquals(45, DialStyle.turnTicks(0.0, 180.0, 1.0));
            assertEquals(10, DialStyle.turnTicks(350.0, 30.0, 1.0));
            assertEquals(5, DialStyle.turnTicks(0.0, -40.0, 2.0));
            assertEquals(1, DialStyle.turnTicks(20.0, 20.0, 1.0));
            assertEquals(450, DialStyle.turnTicks(0.0, 180.0, 0.1));
        }

        @Test
        void everySymbolHasAGlyphAndAnArchOfItsOwn() {
            final Set<Double> places = new HashSet<>();
            for (int index = 0; index < Symbol.COUNT; index++) {
                final Symbol symbol = new Symbol(index);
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
        for (final int sync : new int[] {OriGate.SYNC_NEAR, OriGate.SYNC_FAR}) {
            for (int symbols = 6; symbols <= 9; symbols++) {
                int held = 0;
                for (int index = 0; index < symbols; index++) {
                    held += OriGate.symbolTicks(symbols, index, sync) + 1;
                }
                assertEquals(OriGate.WHOOSH, (symbols - 1) * OriGate.GAP + sync + 1 + OriGate.CLOSING + held);
                final int[] locks = OriGate.lockTicks(symbols, sync);
                assertEquals(OriGate.WHOOSH, locks[symbols - 1] + OriGate.CLOSING);
            }
        }
        assertThrows(IllegalArgumentException.class, () -> OriGate.symbolTicks(9, 9, OriGate.SYNC_NEAR));
    }

    private static BlockBehaviour.Properties properties(final String path) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("test", path)));
    }

    private static Item blockItem(final String path, final Block block) {
        return new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("test", path))));
    }
}
