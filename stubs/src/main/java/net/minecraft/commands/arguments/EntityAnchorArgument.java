// Stand-in for Minecraft's EntityAnchorArgument (not the real game): only the members the project calls.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The part of an entity a command turns or measures from. */
public final class EntityAnchorArgument {

    private EntityAnchorArgument() {
    }

    /** An entity's feet or eyes. */
    public enum Anchor {
        FEET,
        EYES;

        /** Where the anchor is on the entity. */
        public Vec3 apply(final Entity entity) {
            return this == EYES ? entity.getEyePosition() : entity.position();
        }
    }
}
