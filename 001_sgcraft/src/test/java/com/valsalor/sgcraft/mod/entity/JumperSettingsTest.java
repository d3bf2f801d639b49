/*
 * Checks the codec for the jumper's section of the settings file. Keys left out fall back to
 * DEFAULTS, encoding writes all twelve values and parses back to an equal record, and a value out
 * of range comes back as a codec error rather than an exception. It also checks that a crash only
 * does damage strictly above crashSpeed.
 */
package com.valsalor.sgcraft.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

/// The jumper's section of the settings file.
class JumperSettingsTest {

    @Test
    void valuesLeftOutTakeTheirDefaultsAndEveryValueIsWritten() {
        final JumperSettings read = JumperSettings.CODEC
                .parse(JsonOps.INSTANCE, JsonParser.parseString("{\"hit_cost\": 25, \"drones\": 4}")).getOrThrow();
        assertEquals(25.0, read.hitCost());
        assertEquals(4, read.drones());
        assertEquals(JumperSettings.DEFAULTS.shieldDrain(), read.shieldDrain());

        final JsonObject written = JumperSettings.CODEC.encodeStart(JsonOps.INSTANCE, read).getOrThrow().getAsJsonObject();
        // Every field is written, even those that came from defaults, so the encoded object has
        // all twelve keys.
        assertEquals(12, written.size());
        assertEquals(read, JumperSettings.CODEC.parse(JsonOps.INSTANCE, written).getOrThrow());
    }

    @Test
    void valuesOutsideTheirRangeAreRefused() {
        for (final String bad : new String[]{"{\"hit_cost\": 0}", "{\"generator_capacity\": -1}", "{\"drones\": 65}",
                                             "{\"hull\": 0.5}"}) {
            // Each bad value has to give a failed DataResult; getOrThrow is not called here.
            assertTrue(JumperSettings.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(bad)).isError(), bad);
        }
    }

    @Test
    void aCrashHurtsOnlyAboveTheCrashSpeed() {
        final JumperSettings settings = JumperSettings.DEFAULTS;
        // A crash at exactly crashSpeed does no harm, so the threshold is strict. One unit above
        // it gives crashDamage to within float tolerance.
        assertEquals(0.0F, settings.crash(settings.crashSpeed()));
        assertEquals(settings.crashDamage(), settings.crash(settings.crashSpeed() + 1.0), 1e-5F);
    }
}
