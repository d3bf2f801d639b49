// Stand-in for Minecraft's Explosion (not the real game): only the members the project calls.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

/** A blast going off in a world. */
public interface Explosion {

    /** Where it goes off. */
    Vec3 center();
}
