package com.valsalor.sgcraft.api.event;

/// An event a listener can cancel, which stops what it announces.
public interface Cancelable {

    /**
     * Whether the event is canceled now; a later listener may set it back to false.
     */
    boolean isCanceled();

    void setCanceled(boolean canceled);
}
