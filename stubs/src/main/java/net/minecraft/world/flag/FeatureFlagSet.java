// Stand-in for Minecraft's FeatureFlagSet (not the real game): only the members the project calls.
package net.minecraft.world.flag;

/** The game features something needs enabled. */
public final class FeatureFlagSet {
    FeatureFlagSet() {
    }
}
