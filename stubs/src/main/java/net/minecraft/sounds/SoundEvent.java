// Stand-in for Minecraft's SoundEvent (not the real game): only the members the project calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound the game can play, named by the id its sound file is found under. */
public record SoundEvent(Identifier location) {

    public static SoundEvent createVariableRangeEvent(final Identifier location) {
        return new SoundEvent(location);
    }
}
