/*
 * Checks the zat's effect on one target over repeated hits, and the zat item's aiming, range and
 * cooldown. Zat.shot maps two flags to a shot kind, and Zat.hit applies the next effect, stun,
 * then kill, then removing the body. The item tests fire through the player's game mode, so aim,
 * range and cooldown are checked together.
 */
package com.valsalor.sgcraft.mod.zat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.item.SGItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/// The zat's shots, counted on one target: a stun, a kill, then the body gone.
class ZatTest {

    @Test
    void whatAShotDoesFollowsTheShotsBefore() {
        // Two flags choose the shot: true and false give STUN, true and true KILL, and false and
        // false DISINTEGRATE.
        assertEquals(Zat.Shot.STUN, Zat.shot(true, false));
        assertEquals(Zat.Shot.KILL, Zat.shot(true, true));
        assertEquals(Zat.Shot.DISINTEGRATE, Zat.shot(false, false));
    }

    @Test
    void oneShotStunsTwoKillThreeLeaveNothing() {
        final MinecraftServer server = new MinecraftServer();
        final ServerPlayer shooter = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "shooter"));
        // An empty anonymous subclass gives a plain living target; Zat.hit is called directly, so
        // it doesn't need to be added to the level.
        final LivingEntity target = new LivingEntity(server.overworld(), UUID.randomUUID()) {
        };

        Zat.hit(shooter, target);
        // The first hit leaves the target alive and stunned, with slowness applied.
        assertTrue(target.isAlive() && Zat.stunned(target) && target.hasEffect(MobEffects.SLOWNESS));

        Zat.hit(shooter, target);
        assertFalse(target.isAlive() || Zat.stunned(target), "The second shot didn't kill");
        // The second hit kills but leaves the body, so the third hit has something to remove.
        assertFalse(target.isRemoved(), "The body vanished with the second shot");

        Zat.hit(shooter, target);
        assertTrue(target.isRemoved(), "The third shot left the body");
    }

    /**
     * Placed at y 64 and added to the level so that using the item can find the entity by looking
     * at it.
     */
    private static LivingEntity living(final ServerLevel level, final double x, final double z) {
        final LivingEntity living = new LivingEntity(level, UUID.randomUUID()) {
        };
        living.setPos(x, 64.0, z);
        level.addFreshEntity(living);
        return living;
    }

    /// The shooter, standing where the targets stand, uses the zat in hand looking at the target.
    private static void shoot(final ServerPlayer shooter, final LivingEntity target) {
        // Moves the shooter back to the origin before each shot, turns its eyes to the centre of
        // the target's box, and then uses the main-hand item through the game mode, the same way a
        // player's click would.
        shooter.setPos(0.0, 64.0, 0.0);
        shooter.lookAt(EntityAnchorArgument.Anchor.EYES, target.getBoundingBox().getCenter());
        shooter.gameMode.useItem(shooter, shooter.level(), shooter.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
    }

    @Test
    void theZatItemShootsWhatItsHolderLooksAtWithinRangeOncePerCooldown() {
        final MinecraftServer server = new MinecraftServer();
        // The near target is 10 blocks south of the shooter and the far one 40 blocks east.
        final LivingEntity near = living(server.overworld(), 0.0, 10.0);
        final LivingEntity far = living(server.overworld(), 40.0, 0.0);
        final ServerPlayer shooter = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "shooter"));
        shooter.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.ZAT));
        shoot(shooter, near);
        assertTrue(Zat.stunned(near), "The target looked at wasn't shot");
        shoot(shooter, near);
        // A second shot landing would have killed the stunned target, so its being alive shows the
        // cooldown held.
        assertTrue(near.isAlive(), "The zat shot again before its cooldown was over");
        // A second player with a fresh zat shoots the far target, so the first zat's cooldown
        // cannot explain a miss.
        final ServerPlayer other = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "other"));
        other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.ZAT));
        shoot(other, far);
        assertFalse(Zat.stunned(far), "A target beyond the zat's range was shot");
    }
}
