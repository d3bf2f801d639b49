package com.valsalor.sgcraft.mod.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsalor.sgcraft.mod.SGConfig;

import org.junit.jupiter.api.Test;

/// FE coming into a sink, bought at the server's rate (the defaults here: no server runs).
class EnergyFeTest {

    @Test
    void feBuysGateEnergyAtTheInRateUpToTheRoomLeft() {
        // FE paid for one unit of gate energy coming in.
        final double rate = SGConfig.DEFAULTS.fePerGeIn();
        final TestFeSink sink = new TestFeSink(1000.0);
        // A simulated insert accepts the FE but stores nothing.
        assertEquals(400L, sink.insertFe(400L, true));
        assertEquals(0.0, sink.stored());
        assertEquals(400L, sink.insertFe(400L, false));
        // 400 FE buys 400 / rate gate energy.
        assertEquals(400.0 / rate, sink.stored(), 1.0E-9);
        assertEquals(400L, sink.feAmount());
        // The rest of the room, and no more.
        assertEquals((long) (1000.0 * rate) - 400L, sink.insertFe(1_000_000L, false));
        assertEquals(1000.0, sink.stored(), 1.0E-9);
        assertEquals(sink.feLimit(), sink.feAmount());
    }

    @Test
    void gateEnergyGoingOutGivesFeAtTheOutRate() {
        assertEquals(10.0 * SGConfig.DEFAULTS.fePerGeOut(), FeRate.toFeOut(10.0), 1.0E-9);
        // toGeIn undoes perGeIn.
        assertEquals(10.0, FeRate.toGeIn(10.0 * FeRate.perGeIn()), 1.0E-9);
    }
}
