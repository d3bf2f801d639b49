// Stand-in for Minecraft's TeleportTransition (not the real game): only the members the project calls.
package net.minecraft.world.level.portal;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

/** Where a teleport takes an entity: a world, a place, a motion and a facing, and what follows it. */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                                 Set<Relative> relatives, PostTeleportTransition postTeleportTransition) {

    /** Nothing follows the teleport. */
    public static final PostTeleportTransition DO_NOTHING = entity -> {
    };

    /** What happens to the entity once it arrived. */
    @FunctionalInterface
    public interface PostTeleportTransition {

        void onTransition(Entity entity);
    }

    /** A teleport that sets the place, motion and facing outright. */
    public TeleportTransition(final ServerLevel newLevel, final Vec3 position, final Vec3 deltaMovement, final float yRot, final float xRot,
                              final PostTeleportTransition postTeleportTransition) {
        this(newLevel, position, deltaMovement, yRot, xRot, Set.of(), postTeleportTransition);
    }
}
