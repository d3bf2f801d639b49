// Stand-in for Minecraft's FeatureFlags (not the real game): only the members the project calls.
package net.minecraft.world.flag;

/** The game's feature flags. */
public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet();

    private FeatureFlags() {
    }
}
