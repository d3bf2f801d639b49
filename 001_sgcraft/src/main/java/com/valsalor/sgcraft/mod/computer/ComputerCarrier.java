package com.valsalor.sgcraft.mod.computer;

import net.minecraft.server.level.ServerPlayer;

/// Something carrying a dialing computer aboard, as a ship does: the actions its riders send to [DialerRef#ABOARD]
/// go to it, and it decides who may work its computer, then hands the action to [DialingComputers#act].
public interface ComputerCarrier {

    /**
     * Called with every action a rider sends for the computer aboard; the carrier decides whether
     * that rider may work it.
     */
    void dialerAction(ServerPlayer player, ComputerPayloads.Action action);
}
