/*
 * Drives JumperPower directly, with no world, to check the rules for its shield and cloak.
 * setShield and setCloak return null when they succeed and something non-null when they refuse.
 * The cases here show a refusal unless the drive is on and the generator holds energy. tick
 * charges the running device's drain against the energy and drops the device once the energy can't
 * pay. absorb has the generator pay hitCost per point of a blow and passes what it can't pay to
 * the hull, knocking the shield down for knockdownTicks. Every case uses the default settings.
 */
package com.valsalor.sgcraft.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/// A jumper's generator: the shield and the cloak, their drain, and blows split between shield and hull.
class JumperPowerTest {

    /**
     * Expected values are derived from the default settings rather than written as numbers, so
     * they still hold if the defaults change.
     */
    private static final JumperSettings SETTINGS = JumperSettings.DEFAULTS;

    /**
     * A full generator with the drive on, which is the state in which the shield and the cloak may
     * be switched on.
     */
    private static JumperPower running() {
        final JumperPower power = new JumperPower(SETTINGS.generatorCapacity());
        power.setPowered(true);
        return power;
    }

    @Test
    void shieldAndCloakRunOneAtATimeAndOnlyWithTheDriveOn() {
        final JumperPower power = new JumperPower(SETTINGS.generatorCapacity());
        assertNotNull(power.setShield(true), "The shield rose with the drive off");
        assertNotNull(power.setCloak(true), "The cloak came on with the drive off");

        power.setPowered(true);
        assertNull(power.setCloak(true));
        assertNull(power.setShield(true));
        assertTrue(power.shieldUp() && !power.cloaked(), "Raising the shield didn't drop the cloak");
        assertNull(power.setCloak(true));
        assertTrue(power.cloaked() && !power.shieldUp(), "The cloak didn't lower the shield");

        power.setPowered(false);
        assertFalse(power.cloaked() || power.shieldUp(), "Switching the drive off left the cloak on");

        // A generator built with zero capacity is powered but empty, and it still refuses the
        // shield.
        final JumperPower empty = new JumperPower(0.0);
        empty.setPowered(true);
        assertNotNull(empty.setShield(true), "The shield rose off an empty generator");
    }

    @Test
    void eachRunsOnItsDrainAndGoesDownWhenTheGeneratorCantPay() {
        final JumperPower power = running();
        power.setCloak(true);
        power.tick(SETTINGS);
        // One tick with the cloak on costs exactly one cloakDrain.
        assertEquals(SETTINGS.generatorCapacity() - SETTINGS.cloakDrain(), power.energy(), 1e-9);

        power.setShield(true);
        // With energy for 1.5 drains, the first tick pays one drain and leaves half a drain, which
        // the second tick can't cover.
        power.setEnergy(SETTINGS.shieldDrain() * 1.5, SETTINGS);
        power.tick(SETTINGS);
        assertTrue(power.shieldUp());
        power.tick(SETTINGS);
        assertFalse(power.shieldUp(), "The shield stayed up on a generator that couldn't pay");
    }

    @Test
    void theShieldStopsWhatTheGeneratorPaysForAndTheHullTakesTheRest() {
        final JumperPower power = running();
        power.setShield(true);
        // A full generator pays for the whole 10-point blow: the hull takes 0 and the energy drops
        // by 10 × hitCost.
        assertEquals(0.0F, power.absorb(10.0F, SETTINGS));
        assertEquals(SETTINGS.generatorCapacity() - 10.0 * SETTINGS.hitCost(), power.energy(), 1e-9);

        power.setEnergy(2.0 * SETTINGS.hitCost(), SETTINGS);
        // With energy for only two points, the shield stops 2, the hull takes the other 8, and the
        // energy is left at 0.
        assertEquals(8.0F, power.absorb(10.0F, SETTINGS), 1e-6F);
        assertEquals(0.0, power.energy());
        assertFalse(power.shieldUp(), "A blow the generator couldn't pay for didn't knock the shield down");
        assertEquals(SETTINGS.knockdownTicks(), power.knockdown());
        // While the shield is knocked down, the whole blow goes to the hull.
        assertEquals(10.0F, power.absorb(10.0F, SETTINGS), "A blow went to the shield while it was down");

        // Refilling the generator doesn't clear the knockdown. Only knockdownTicks ticks do that,
        // and then the shield may rise again.
        power.setEnergy(SETTINGS.generatorCapacity(), SETTINGS);
        assertNotNull(power.setShield(true), "The knocked down shield rose at once");
        for (int tick = 0; tick < SETTINGS.knockdownTicks(); tick++) {
            power.tick(SETTINGS);
        }
        assertNull(power.setShield(true), "The shield didn't rise once its knockdown wore off");
    }
}
