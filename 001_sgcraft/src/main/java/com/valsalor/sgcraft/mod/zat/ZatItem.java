/*
 * Turns a use of the item into one zat shot. On the server it traces the holder's line of sight
 * out to the configured range, passes the first living, non-spectator entity it meets to Zat.hit,
 * and then starts the cooldown. On the client it does nothing but report success.
 */
package com.valsalor.sgcraft.mod.zat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/// The zat as an item: used, it shoots the living thing its holder looks at within the zat's range (see [Zat#hit]),
/// then rests for the zat's cooldown.
public final class ZatItem extends Item {

    public ZatItem(final Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        if (player instanceof final ServerPlayer shooter) {
            final ZatSettings settings = Zat.settings();
            final Vec3 eye = shooter.getEyePosition();
            final Vec3 reach = shooter.getLookAngle().scale(settings.range());
            // The search box is the holder's box stretched along the whole reach and grown by a
            // block. The last argument is the range squared, so the default 32-block range allows
            // targets up to 1024 squared blocks away.
            final EntityHitResult hit = ProjectileUtil.getEntityHitResult(shooter, eye, eye.add(reach),
                    shooter.getBoundingBox().expandTowards(reach.x, reach.y, reach.z).inflate(1.0),
                    entity -> entity instanceof LivingEntity && !entity.isSpectator(), settings.range() * settings.range());
            if (hit != null && hit.getEntity() instanceof final LivingEntity target) {
                Zat.hit(shooter, target);
            }
            // The cooldown starts on a miss as well, so missing costs the same wait as hitting.
            shooter.getCooldowns().addCooldown(shooter.getItemInHand(hand), settings.cooldownTicks());
        }
        return InteractionResult.SUCCESS;
    }
}
