// Stand-in for Minecraft's MobEffect (not the real game): only the members the project calls.
package net.minecraft.world.effect;

/** A kind of status effect, such as slowness; named by the key it is registered under. */
public class MobEffect {
}
