/*
 * Checks battery charging in the world from PowerTestBase. A power unit passes its store into a
 * battery at its configured rate. A charger burns naquadah one piece at a time, only when a
 * battery needs it. FE converts at the rates set on the server's stargates. A crafting recipe tops
 * up one battery with naquadah. Rates and per-piece energy come from MalpSettings.current() and
 * MalpSettings, so the expectations follow whatever is configured.
 */
package com.valsalor.sgcraft.mod.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.BatteryChargerBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.PowerUnitBlockEntity;
import com.valsalor.sgcraft.mod.item.BatteryItem;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.malp.MalpSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;

import org.junit.jupiter.api.Test;

/// Batteries: charged by power units and chargers, moving FE at the bridge rates, topped up with naquadah.
class BatteryTest extends PowerTestBase {

    private static final BlockPos AT = new BlockPos(0, 64, 0);

    @Test
    void aPowerUnitChargesItsBatteryAtItsRateLosingNothing() {
        final PowerUnitBlockEntity unit = this.world.place(SGBlocks.POWER_UNIT, AT);
        unit.setStored(1250.0);
        unit.battery().setItem(0, new ItemStack(SGItems.BATTERY));
        final long rate = MalpSettings.current().powerUnitChargeRate();
        // The first tick moves exactly powerUnitChargeRate into the empty battery. Ten more must
        // move the rest of 1250 with nothing lost, so the test needs 11 × rate ≥ 1250.
        PowerUnitBlockEntity.serverTick(this.world.level, AT, unit.getBlockState(), unit);
        assertEquals(rate, BatteryItem.energy(unit.battery().getItem(0)));
        for (int tick = 0; tick < 10; tick++) {
            PowerUnitBlockEntity.serverTick(this.world.level, AT, unit.getBlockState(), unit);
        }
        assertEquals(1250.0, BatteryItem.energy(unit.battery().getItem(0)));
        assertEquals(0.0, unit.stored());
    }

    @Test
    void aChargerBurnsNaquadahOnlyAsChargingNeedsIt() {
        final BatteryChargerBlockEntity charger = this.world.place(SGBlocks.BATTERY_CHARGER, AT);
        charger.items().setItem(BatteryChargerBlockEntity.FUEL_SLOT, new ItemStack(SGItems.NAQUADAH, 3));
        // With no battery present, five ticks must leave all three pieces unburnt.
        this.tick(charger, 5);
        assertEquals(3, charger.items().getItem(BatteryChargerBlockEntity.FUEL_SLOT).getCount(), "Burnt with no battery");

        charger.items().setItem(BatteryChargerBlockEntity.BATTERY_SLOT, new ItemStack(SGItems.BATTERY));
        final long rate = MalpSettings.current().chargerChargeRate();
        final double perPiece = MalpSettings.naquadahEnergy();
        // Truncating division gives the ticks one piece lasts; for example, a piece worth 1000 at
        // 100 a tick gives 10. After that many ticks one piece is gone, the battery holds exactly
        // one piece's worth and the store is empty, so this expectation needs perPiece to be a
        // whole multiple of rate.
        final int ticks = (int) (perPiece / rate);
        this.tick(charger, ticks);
        assertEquals(2, charger.items().getItem(BatteryChargerBlockEntity.FUEL_SLOT).getCount());
        assertEquals(perPiece, BatteryItem.energy(charger.items().getItem(BatteryChargerBlockEntity.BATTERY_SLOT)));
        assertEquals(0.0, charger.stored());
        // One more tick burns the second piece into the store and passes one tick's rate on,
        // leaving perPiece − rate.
        this.tick(charger, 1);
        assertEquals(1, charger.items().getItem(BatteryChargerBlockEntity.FUEL_SLOT).getCount());
        assertEquals(perPiece - rate, charger.stored());
    }

    private void tick(final BatteryChargerBlockEntity charger, final int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            BatteryChargerBlockEntity.serverTick(this.world.level, AT, charger.getBlockState(), charger);
        }
    }

    @Test
    void feComesInAtTheInRateAndGoesOutAtTheOutRateWithinABatterysRoom() {
        // The assertions below show 8 FE per unit coming in and 2 FE per unit going out. The third
        // rate is not exercised here.
        SGServer.require().stargates().setFeRates(8.0, 2.0, 1.0);
        // An empty battery takes all 800 FE, which become 800 / 8 = 100 units.
        assertEquals(800L, BatteryItem.feMovable(0.0, 800, true));
        assertEquals(100.0, BatteryItem.afterFe(0.0, 800L, true));
        // With only 10 units of room left, 10 × 8 = 80 FE are taken.
        assertEquals(80L, BatteryItem.feMovable(BatteryItem.capacity() - 10.0, 800, true));
        // Going out, 100 units are worth 100 × 2 = 200 FE, and moving those 200 FE leaves the
        // battery at 0.
        assertEquals(200L, BatteryItem.feMovable(100.0, 800, false));
        assertEquals(0.0, BatteryItem.afterFe(100.0, 200L, false));
        // A battery's FE capacity is its unit capacity at the in rate, truncated to a long.
        assertEquals((long) (BatteryItem.capacity() * 8.0), BatteryItem.feCapacity());

        final BatteryChargerBlockEntity charger = this.world.place(SGBlocks.BATTERY_CHARGER, AT);
        // An empty charger offered Long.MAX_VALUE FE takes only its own feCapacity.
        assertEquals(BatteryChargerBlockEntity.feCapacity(), charger.insertFe(Long.MAX_VALUE, false));
        // Once full, it refuses even 8 FE, one unit's worth at the in rate.
        assertEquals(0L, charger.insertFe(8L, true), "A full charger took FE");
    }

    @Test
    void naquadahTopsUpABatteryAloneInTheGrid() {
        final ItemStack battery = new ItemStack(SGItems.BATTERY);
        BatteryItem.setEnergy(battery, 1000.0);
        final ItemStack naquadah = new ItemStack(SGItems.NAQUADAH);
        final BatteryTopUpRecipe recipe = new BatteryTopUpRecipe(CraftingBookCategory.MISC);
        // A battery holding 1000 plus two naquadah assembles to 1000 plus two pieces' worth. The
        // input stack must still read 1000 afterwards.
        final CraftingInput twice = grid(battery, naquadah, naquadah);
        assertTrue(recipe.matches(twice, this.world.level));
        assertEquals(1000.0 + 2 * MalpSettings.naquadahEnergy(), BatteryItem.energy(recipe.assemble(twice)));
        assertEquals(1000.0, BatteryItem.energy(battery), "The battery in the grid changed");

        final ItemStack full = new ItemStack(SGItems.BATTERY);
        BatteryItem.setEnergy(full, BatteryItem.capacity());
        // Each of these grids must fail to match: a full battery, a foreign item, a second
        // battery, or no naquadah at all.
        assertFalse(recipe.matches(grid(full, naquadah), this.world.level));
        assertFalse(recipe.matches(grid(battery, naquadah, new ItemStack(Items.IRON_INGOT)), this.world.level));
        assertFalse(recipe.matches(grid(battery, battery.copy(), naquadah), this.world.level));
        assertFalse(recipe.matches(grid(battery), this.world.level));
    }

    /**
     * Pads the given stacks with empties to nine, so the input is always a full 3×3 grid.
     */
    private static CraftingInput grid(final ItemStack... stacks) {
        final List<ItemStack> items = new ArrayList<>(List.of(stacks));
        while (items.size() < 9) {
            items.add(ItemStack.EMPTY);
        }
        return CraftingInput.of(3, 3, items);
    }
}
