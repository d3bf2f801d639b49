// Stand-in for Minecraft's ProjectileUtil (not the real game): only the members the project calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** What a shot or a look meets. */
public final class ProjectileUtil {

    private ProjectileUtil() {
    }

    /**
     * The entity nearest {@code from} whose box the line to {@code to} meets, of those in {@code area} but the shooter
     * that pass the filter, no further than the root of {@code maxDistanceSqr}; null for none.
     */
    public static @Nullable EntityHitResult getEntityHitResult(final Entity shooter, final Vec3 from, final Vec3 to, final AABB area,
            final Predicate<Entity> filter, final double maxDistanceSqr) {
        EntityHitResult nearest = null;
        double distance = maxDistanceSqr;
        for (final Entity entity : shooter.level().getEntities(shooter, area, filter)) {
            final AABB box = entity.getBoundingBox();
            final Optional<Vec3> met = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (met.isPresent() && from.distanceToSqr(met.get()) <= distance) {
                distance = from.distanceToSqr(met.get());
                nearest = new EntityHitResult(entity);
            }
        }
        return nearest;
    }
}
