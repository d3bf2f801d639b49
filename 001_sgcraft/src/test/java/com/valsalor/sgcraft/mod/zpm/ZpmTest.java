/*
 * Tests ZPM devices on PowerTestBase's world. Only a device's owner can link it to a gate base,
 * and the link feeds the gate from 40 blocks away. The link ends when the owner sneak-uses the
 * device again or the block is broken. Drawing from a tainted ZPM, but not merely asking how much
 * can be drawn, makes an explosion. An energy converter draws ZPM energy and hands the FE
 * equivalent to the block it faces.
 */
package com.valsalor.sgcraft.mod.zpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.EnergyConverterBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.PowerUnitBlockEntity;
import com.valsalor.sgcraft.mod.energy.FeRate;
import com.valsalor.sgcraft.mod.power.PowerTestBase;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

/// ZPM devices: linked to gates by their owners, exploding when tainted, and feeding a converter.
class ZpmTest extends PowerTestBase {

    private static final BlockPos BASE = new BlockPos(0, 64, 0);

    /**
     * Places a ZPM console with one full, untainted ZPM in slot 0.
     */
    private ZpmDeviceBlockEntity console(final BlockPos at) {
        final ZpmDeviceBlockEntity console = this.world.place(SGBlocks.ZPM_CONSOLE, at);
        console.zpms().setItem(0, ZpmItem.full(false));
        return console;
    }

    @Test
    void onlyItsOwnerLinksADeviceToAGateWhichItThenPowersFromAfar() {
        final Stargate gate = this.world.gate(BASE);
        final BlockPos far = BASE.south(40);
        final ZpmDeviceBlockEntity console = this.console(far);
        final ServerPlayer owner = this.world.player("owner");
        final ServerPlayer other = this.world.player("other");
        console.setOwner(owner.getUUID());
        assertTrue(ZpmSources.devices(gate).isEmpty());

        // A sneak-use by someone who is not the owner starts no link, so completing it fails.
        ZpmLinks.sneakUse(other, far);
        assertFalse(ZpmLinks.complete(other, BASE), "Another player started a link");
        ZpmLinks.sneakUse(owner, far);
        // A block that is no gate's base refuses the link but leaves it pending, since the next
        // complete at BASE succeeds.
        assertFalse(ZpmLinks.complete(owner, BASE.east()), "A block that is no gate's base took the link");
        assertTrue(ZpmLinks.complete(owner, BASE));
        assertFalse(ZpmLinks.complete(owner, BASE), "A link finished twice");
        assertEquals(List.of(console), ZpmSources.devices(gate));

        // Another player's sneak-use leaves the link in place; only the owner's second sneak-use
        // removes it.
        ZpmLinks.sneakUse(other, far);
        assertEquals(List.of(GlobalPos.of(Level.OVERWORLD, far)), ZpmLinks.devicesOf(this.world.server, gate.position()));
        ZpmLinks.sneakUse(owner, far);
        assertTrue(ZpmSources.devices(gate).isEmpty(), "The owner couldn't unlink it");

        ZpmLinks.sneakUse(owner, far);
        assertTrue(ZpmLinks.complete(owner, BASE));
        // Replacing the device with air is enough for devicesOf to drop it.
        this.world.level.setBlock(far, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(ZpmLinks.devicesOf(this.world.server, gate.position()).isEmpty(), "A broken device stayed linked");
    }

    @Test
    void drawingOnATaintedZpmSetsOffAnExplosion() {
        final List<Float> blasts = new ArrayList<>();
        // A level whose explode records the radius instead of blowing anything up.
        final ServerLevel level = new ServerLevel(this.world.server, Level.OVERWORLD) {
            @Override
            public void explode(final @Nullable Entity source, final double x, final double y, final double z, final float radius,
                                final boolean fire, final ExplosionInteraction interaction) {
                blasts.add(radius);
            }
        };
        level.setBlock(BASE, SGBlocks.ZPM_CONSOLE.defaultBlockState(), Block.UPDATE_ALL);
        final ZpmDeviceBlockEntity console = (ZpmDeviceBlockEntity) level.getBlockEntity(BASE);
        console.zpms().setItem(0, ZpmItem.full(false));
        // An untainted ZPM gives energy without exploding.
        console.draw(100L, false);
        assertTrue(blasts.isEmpty());

        console.zpms().setItem(0, ZpmItem.full(true));
        // With true the call only reports that 100 could be drawn and sets nothing off; the real
        // draw with false then explodes once, at the configured tainted radius.
        assertEquals(100L, console.draw(100L, true));
        assertTrue(blasts.isEmpty(), "Asking set it off");
        console.draw(100L, false);
        assertEquals(List.of(ZpmSettings.current().taintedExplosion()), blasts);
    }

    @Test
    void theConverterGivesTheBlockItFacesFeForZpmEnergyAndTakesFromNothingElse() {
        final ZpmDeviceBlockEntity console = this.console(BASE);
        final BlockPos at = BASE.east();
        // The converter sits east of the console and faces east, toward the power unit two blocks
        // from BASE.
        this.world.level.setBlock(at, SGBlocks.ENERGY_CONVERTER.defaultBlockState().setValue(DirectionalBlock.FACING, Direction.EAST),
                                  Block.UPDATE_ALL);
        final PowerUnitBlockEntity unit = this.world.place(SGBlocks.POWER_UNIT, BASE.east(2));
        final EnergyConverterBlockEntity converter = (EnergyConverterBlockEntity) this.world.level.getBlockEntity(at);
        for (int tick = 0; tick < 3; tick++) {
            EnergyConverterBlockEntity.serverTick(this.world.level, at, converter.getBlockState(), converter);
        }
        // Three ticks draw three times the converter's rate from the console. The unit receives
        // that amount turned into FE and back into its own units.
        final double drawn = ZpmItem.capacity() - console.stored();
        assertEquals(3 * EnergyConverterBlockEntity.rate(), drawn, 1.0e-6);
        assertEquals(FeRate.toGeIn(FeRate.toFeOut(drawn)), unit.stored(), 1.0e-6);

        // Turned to face the console, it has no store behind it and a target that takes no FE.
        this.world.level.setBlock(at, converter.getBlockState().setValue(DirectionalBlock.FACING, Direction.WEST), Block.UPDATE_ALL);
        EnergyConverterBlockEntity.serverTick(this.world.level, at, this.world.level.getBlockState(at), converter);
        assertEquals(ZpmItem.capacity() - drawn, console.stored());
        assertEquals(FeRate.toGeIn(FeRate.toFeOut(drawn)), unit.stored(), 1.0e-6);
    }
}
