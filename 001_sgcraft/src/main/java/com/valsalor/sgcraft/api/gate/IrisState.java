package com.valsalor.sgcraft.api.gate;

/// Where an iris is.
public enum IrisState {
    /**
     * OPEN and CLOSED are at rest; CLOSING and OPENING are moves under way.
     */
    OPEN,
    CLOSING,
    CLOSED,
    OPENING
}
