package com.valsalor.sgcraft.mod.power;

import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.api.energy.EnergySourceProvider;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.block.entity.PowerUnitBlockEntity;

import java.util.List;

/// Offers a gate the energy of the power units within [GateDevices#REACH] of its base.
public final class PowerUnitPowerProvider implements EnergySourceProvider {

    @Override
    public List<EnergySource> sourcesFor(final Stargate gate) {
        // Compiles only because PowerUnitBlockEntity is an EnergySource. The list is empty when no
        // server runs.
        return List.copyOf(GateDevices.near(gate, PowerUnitBlockEntity.class));
    }
}
