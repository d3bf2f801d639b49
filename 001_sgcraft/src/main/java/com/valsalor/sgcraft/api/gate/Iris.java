package com.valsalor.sgcraft.api.gate;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;

/// The barrier a gate can hold across its opening.
public interface Iris {

    /**
     * Where it is now; open and close only start a move, so read this to see it finish.
     */
    IrisState state();

    /// Starts opening it; needs the iris right.
    ActionResult open(Cause cause);

    /// Starts closing it; needs the iris right, and energy for a shield.
    ActionResult close(Cause cause);
}
