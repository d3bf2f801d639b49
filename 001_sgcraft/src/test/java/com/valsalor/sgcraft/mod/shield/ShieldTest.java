/*
 * A city shield block is placed at the origin of a fresh level and resized to 4, 4, 4, and a
 * battery block can be placed directly below it as its energy source. The static drainPerTick,
 * serverTick and sheltered are called by hand. The battery holds a long count of whole units, and
 * its draw hands out at most what it holds, taking the units away only when the call isn't a
 * simulation. Tests that raise the shield lower it at the end.
 */
package com.valsalor.sgcraft.mod.shield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.energy.EnergySource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/// The city shield in a level of the stand-in, ticked by hand, fed by a battery block beside it.
class ShieldTest {

    private static final Block GENERATOR = new CityShieldBlock(BlockBehaviour.Properties.of());
    private static final Block BATTERY = new BatteryBlock();

    private ServerLevel level;
    private CityShieldBlockEntity shield;

    @BeforeEach
    void place() {
        // Every test gets a new server and level, with no config folder or platform installed.
        this.level = new MinecraftServer().overworld();
        this.level.setBlock(BlockPos.ZERO, GENERATOR.defaultBlockState(), Block.UPDATE_ALL);
        this.shield = (CityShieldBlockEntity) this.level.getBlockEntity(BlockPos.ZERO);
        // At this size the test points 3.5 and 5.0 along x fall on either side of a wall, and 9.0
        // is outside as well.
        this.shield.resize(4, 4, 4);
    }

    private Battery battery(final long energy) {
        // The battery goes directly below the shield block, which the shield can draw from.
        this.level.setBlock(BlockPos.ZERO.below(), BATTERY.defaultBlockState(), Block.UPDATE_ALL);
        final Battery battery = (Battery) this.level.getBlockEntity(BlockPos.ZERO.below());
        battery.energy = energy;
        return battery;
    }

    @Test
    void aShieldDrawsMoreTheLargerItsWalls() {
        // 7 blocks a side: six walls of 49 square blocks at 0.001 each, and the base of 2.
        assertEquals(2.0 + 0.001 * 6 * 49, CityShieldBlockEntity.drainPerTick(4, 4, 4), 1.0e-9);
        // A taller shield has larger walls, so it drains more.
        assertTrue(CityShieldBlockEntity.drainPerTick(16, 16, 16) > CityShieldBlockEntity.drainPerTick(16, 4, 16));
    }

    @Test
    void aShieldRisesWithEnergyAndFallsWhenItRunsOut() {
        // Raising fails while no battery is present.
        assertFalse(this.shield.raise(), "A shield rose with no energy");
        final Battery battery = this.battery(10L);
        assertTrue(this.shield.raise() && this.shield.active());

        final double drain = CityShieldBlockEntity.drainPerTick(4, 4, 4);
        CityShieldBlockEntity.serverTick(this.level, BlockPos.ZERO, this.shield);
        // The drain here is 2 + 0.001 × 6 × 49 = 2.294, and rounding up to whole units takes 3,
        // leaving 7 of the 10.
        assertEquals(10L - (long) Math.ceil(drain), battery.energy, "Whole units are drawn as the shield needs them");
        // The loop stops as soon as the shield drops, but runs at most five more ticks, within
        // which the 7 remaining units must be used up and the shield lowered.
        for (int tick = 0; tick < 5 && this.shield.active(); tick++) {
            CityShieldBlockEntity.serverTick(this.level, BlockPos.ZERO, this.shield);
        }
        assertFalse(this.shield.active(), "The shield stayed up without energy");
    }

    @Test
    void aRaisedShieldSheltersWhatIsOnTheOtherSideOfItsWalls() {
        this.battery(1000L);
        final Vec3 inside = new Vec3(3.5, 0.5, 0.5);
        final Vec3 outside = new Vec3(5.0, 0.5, 0.5);
        // While the shield is lowered, nothing is sheltered even across the wall.
        assertFalse(CityShieldBlockEntity.sheltered(this.level, outside, inside), "A lowered shield sheltered");
        this.shield.raise();
        // Shelter holds in both directions once the two points lie on opposite sides of a raised
        // wall.
        assertTrue(CityShieldBlockEntity.sheltered(this.level, outside, inside));
        assertTrue(CityShieldBlockEntity.sheltered(this.level, inside, outside));
        assertFalse(CityShieldBlockEntity.sheltered(this.level, outside, new Vec3(9.0, 0.5, 0.5)), "Both outside");
        this.shield.lower();
    }

    @Test
    void aRaisedShieldPushesBackWhatComesAtItsWalls() {
        this.battery(1000L);
        this.shield.raise();
        // The armour stand starts at x 4.2, inside the wall, and moves 0.4 a tick toward the
        // shield's middle.
        final Entity body = new ArmorStand(EntityTypes.ARMOR_STAND, this.level);
        this.level.addFreshEntity(body);
        body.setPos(4.2, 0.0, 0.5);
        body.setDeltaMovement(new Vec3(-0.4, 0.0, 0.0));

        CityShieldBlockEntity.serverTick(this.level, BlockPos.ZERO, this.shield);
        // A single tick must lift the body out of the shield's box and leave it moving outward,
        // its x above 4.0 and its speed along x positive.
        assertFalse(body.getBoundingBox().intersects(this.shield.box()), "It was left in the wall at " + body.position());
        assertTrue(body.getX() > 4.0 && body.getDeltaMovement().x > 0.0, "It wasn't sent off outward");
        this.shield.lower();
    }

    /// A block keeping a battery of whole energy units, as a power unit offers it.
    private static final class BatteryBlock extends Block implements EntityBlock {

        BatteryBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
            return new Battery(pos, state);
        }
    }

    /**
     * A battery entity with whole energy units, read by the shield through EnergySource.
     */
    private static final class Battery extends BlockEntity implements EnergySource {

        long energy;

        Battery(final BlockPos pos, final BlockState state) {
            super(null, pos, state);
        }

        @Override
        public long available() {
            return this.energy;
        }

        @Override
        public int draw(final int amount, final boolean simulate) {
            // Taking the smaller of the request and the stored energy means a draw never goes
            // below zero; drawing 3 from 2 gives 2.
            final int given = (int) Math.min(amount, this.energy);
            if (!simulate) {
                this.energy -= given;
            }
            return given;
        }
    }
}
