package com.valsalor.sgcraft.mod.view;

import net.minecraft.world.phys.Vec3;

/// An entity a remote view looks out of, as a MALP's camera: where its eye is, which way it looks and whether its
/// lamp is lit. A view of any other entity looks out of its eyes with no lamp.
public interface RemoteViewSource {

    /**
     * Each tick these four values go to the viewer together, as one frame.
     */
    Vec3 viewPosition();

    float viewYaw();

    float viewPitch();

    boolean viewLamp();
}
