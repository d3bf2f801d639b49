/*
 * Exercises the DHD block entity on a fresh server overworld, with a test API holding gates added
 * by hand. Each test places DHDs through a helper that records their positions, then drives
 * linking by calling the server tick directly. It asks DhdPowerProvider which sources a gate sees,
 * and an after-each step puts air back at every recorded position. The fuel tests fill the single
 * fuel slot with naquadah and compare available energy and draws against the energy per piece. The
 * menu test moves stacks by shift-click slot index.
 */
package com.valsalor.sgcraft.mod.dhd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateSize;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.DhdBlockEntity;
import com.valsalor.sgcraft.mod.energy.TestGate;
import com.valsalor.sgcraft.mod.energy.TestGatesApi;
import com.valsalor.sgcraft.mod.item.SGItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/// A DHD: linking to the nearest gate in reach, burning naquadah as draws need it, and its fuel slot.
class DhdFuelTest {

    /**
     * Every DHD position placed in the current test, kept so breakDhds can clear each one.
     */
    private final List<BlockPos> placed = new ArrayList<>();
    private TestGatesApi gates;
    private ServerLevel level;

    @BeforeEach
    void world() {
        // Installed first, so gate lookups the DHD makes during ticks find the gates this test
        // adds.
        this.gates = new TestGatesApi().use();
        this.level = new MinecraftServer().overworld();
    }

    /// Breaks the DHDs placed, so none stays linked for the next test.
    @AfterEach
    void breakDhds() {
        // Replacing the block with air removes its block entity; the first test checks this
        // through isRemoved.
        this.placed.forEach(pos -> this.level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL));
    }

    private DhdBlockEntity dhd(final BlockPos pos) {
        this.placed.add(pos);
        this.level.setBlock(pos, SGBlocks.DHD.defaultBlockState(), Block.UPDATE_ALL);
        // The cast relies on the DHD block's default state carrying a DhdBlockEntity, which
        // setBlock has just created.
        return (DhdBlockEntity) this.level.getBlockEntity(pos);
    }

    private TestGate gate(final BlockPos pos) {
        // Ring size 2; the gate is registered with the test API, which finds it by position.
        return this.gates.add(new TestGate(GlobalPos.of(Level.OVERWORLD, pos), new GateSize(2)));
    }

    private static void tick(final DhdBlockEntity dhd) {
        // Calls the static server tick with the entity's own level, position and state, since no
        // game loop runs here.
        DhdBlockEntity.serverTick(dhd.getLevel(), dhd.getBlockPos(), dhd.getBlockState(), dhd);
    }

    @Test
    void aDhdLinksToTheNearestGateItsRangeReachesAndPowersIt() {
        // The DHD stands at z -4. The gate at z 3 is 7 blocks away and the gate at the origin is 4
        // blocks away.
        final DhdBlockEntity dhd = this.dhd(new BlockPos(0, 0, -4));
        final TestGate far = this.gate(new BlockPos(0, 0, 3));
        final TestGate near = this.gate(BlockPos.ZERO);
        tick(dhd);
        assertEquals(Optional.of(BlockPos.ZERO), dhd.linked());
        assertEquals(List.of(dhd), new DhdPowerProvider().sourcesFor(near));
        assertTrue(new DhdPowerProvider().sourcesFor(far).isEmpty());
        // Out of the near gate's reach, the DHD takes the other one.
        near.with(GateProperties.DHD_RANGE, 3.0);
        tick(dhd);
        assertEquals(Optional.of(far.position().pos()), dhd.linked());
        // Relinking drops the old gate, which no longer counts the DHD as a source.
        assertTrue(new DhdPowerProvider().sourcesFor(near).isEmpty());
        // A gate refusing DHD fuel is offered none.
        far.with(GateProperties.DHD_FUEL, false);
        assertTrue(new DhdPowerProvider().sourcesFor(far).isEmpty());
        // Broken, it is no one's source.
        this.level.setBlock(dhd.getBlockPos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Fuel is turned back on after the break, so the empty result that follows comes from the
        // removal alone.
        far.with(GateProperties.DHD_FUEL, true);
        assertTrue(new DhdPowerProvider().sourcesFor(far).isEmpty());
        assertTrue(dhd.isRemoved());
    }

    @Test
    void naquadahBurnsOnlyWhenADrawNeedsItAndWhatIsLeftIsKept() {
        final DhdBlockEntity dhd = this.dhd(BlockPos.ZERO);
        // No gate is linked in this test, so the server default energy per piece applies.
        final double perPiece = SGConfig.DEFAULTS.energyPerNaquadah();
        dhd.fuel().setItem(0, new ItemStack(SGItems.NAQUADAH, 2));
        // Each unburnt piece counts at perPiece, so two pieces give 2 × perPiece, truncated to a
        // long.
        assertEquals((long) (2 * perPiece), dhd.available());
        // A simulated draw of 100 reports 100 but burns nothing, so the count stays at 2.
        assertEquals(100, dhd.draw(100, true));
        assertEquals(2, dhd.fuel().getItem(0).getCount());
        // A real draw burns one piece and takes 100 from its energy. One piece is left, and
        // available drops by exactly 100.
        assertEquals(100, dhd.draw(100, false));
        assertEquals(1, dhd.fuel().getItem(0).getCount());
        assertEquals((long) (2 * perPiece) - 100L, dhd.available());
        // What is left of the first piece pays this draw without burning the second.
        assertEquals((int) perPiece - 100, dhd.draw((int) perPiece - 100, false));
        assertEquals(1, dhd.fuel().getItem(0).getCount());
        // A draw of Integer.MAX_VALUE is capped by what is held. It burns the last piece and
        // returns one piece's worth, leaving the slot empty and available at zero.
        assertEquals((int) perPiece, dhd.draw(Integer.MAX_VALUE, false));
        assertTrue(dhd.fuel().getItem(0).isEmpty());
        assertEquals(0L, dhd.available());
    }

    @Test
    void aLinkedGatesOwnValueOfNaquadahCounts() {
        final DhdBlockEntity dhd = this.dhd(new BlockPos(0, 0, -4));
        // The linked gate's value of 1000 per piece replaces the default, so two pieces give 2000.
        // The tick comes first so that the link exists before available is read.
        this.gate(BlockPos.ZERO).with(GateProperties.ENERGY_PER_NAQUADAH, 1000.0);
        tick(dhd);
        dhd.fuel().setItem(0, new ItemStack(SGItems.NAQUADAH, 2));
        assertEquals(2000L, dhd.available());
    }

    @Test
    void theFuelSlotTakesNaquadahAlone() {
        final DhdBlockEntity dhd = this.dhd(BlockPos.ZERO);
        final Inventory inventory = new Inventory();
        final DhdFuelMenu menu = new DhdFuelMenu(1, inventory, dhd.fuel());
        inventory.setItem(0, new ItemStack(SGItems.NAQUADAH_INGOT, 5));
        inventory.setItem(1, new ItemStack(SGItems.NAQUADAH, 5));
        // The slot refuses naquadah ingots even as a direct placement check.
        assertFalse(dhd.fuel().canPlaceItem(0, inventory.getItem(0)));
        // Slots: the fuel, then the bag's 27, then the hotbar's 9.
        assertTrue(menu.quickMoveStack(null, 28).isEmpty());
        assertTrue(dhd.fuel().getItem(0).isEmpty());
        menu.quickMoveStack(null, 29);
        assertEquals(5, dhd.fuel().getItem(0).getCount());
        assertTrue(inventory.getItem(1).isEmpty());
        // And back.
        menu.quickMoveStack(null, 0);
        assertTrue(dhd.fuel().getItem(0).isEmpty());
        assertEquals(5, inventory.countItem(SGItems.NAQUADAH));
    }
}
