package com.valsalor.sgcraft.api.access;

import com.valsalor.sgcraft.api.Cause;

/// Who may do what with one gate.
public interface GateAccess {

    /// Whether the cause holds the right: the server, operators and the owner hold every right, other players
    /// the gate's default rights and those given to them.
    boolean allows(Cause cause, GateRight right);
}
