// Stand-in for Minecraft's ResolvableProfile (not the real game): only the members the project calls.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

/** A player profile to show a skin for; here always already resolved. */
public record ResolvableProfile(GameProfile profile) {

    public static ResolvableProfile createResolved(final GameProfile profile) {
        return new ResolvableProfile(profile);
    }
}
