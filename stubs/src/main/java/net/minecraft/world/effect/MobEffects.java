// Stand-in for Minecraft's MobEffects (not the real game): only the members the project calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The game's status effects. */
public final class MobEffects {
    public static final Holder<MobEffect> SLOWNESS = register("slowness");

    private MobEffects() {
    }

    private static Holder<MobEffect> register(final String path) {
        return new Registered(ResourceKey.create(Registries.MOB_EFFECT, Identifier.fromNamespaceAndPath("minecraft", path)), new MobEffect());
    }

    /** An effect with the key it is registered under. */
    private record Registered(ResourceKey<MobEffect> key, MobEffect value) implements Holder<MobEffect> {

        @Override
        public boolean is(final ResourceKey<MobEffect> other) {
            return this.key.equals(other);
        }
    }
}
