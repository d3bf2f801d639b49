// Stand-in for Minecraft's ScheduledTickAccess (not the real game): only the members the project calls.
package net.minecraft.world.level;

/** Where blocks and fluids schedule their ticks. */
public interface ScheduledTickAccess {
}
