package com.valsalor.sgcraft.mod.client.jumper;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.client.ClientPlatform;
import com.valsalor.sgcraft.mod.client.computer.DialingComputerScreen;
import com.valsalor.sgcraft.mod.entity.JumperPayloads;
import com.valsalor.sgcraft.mod.entity.PuddleJumperEntity;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// The puddle jumper's keys. Each tick, for a player aboard a jumper: the jump key and [#DESCEND] set the pilot's
/// climb; each press of a button key goes to the jumper as [JumperPayloads.Press]; [#COMPUTER] opens the dialing
/// computer aboard; [#TARGET] picks the living thing the player looks at as the drones' target, or none; [#FIRE]
/// launches a drone after it ([JumperPayloads.Launch]). Presses made off a jumper are dropped.
public final class JumperKeys {

    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(SGCraft.id("puddle_jumper"));
    public static final KeyMapping DESCEND = key("descend", InputConstants.KEY_X);
    public static final KeyMapping HEADLIGHTS = key("headlights", InputConstants.KEY_L);
    public static final KeyMapping POWER = key("power", InputConstants.KEY_P);
    public static final KeyMapping PODS = key("pods", InputConstants.KEY_O);
    public static final KeyMapping DOOR = key("door", InputConstants.KEY_B);
    public static final KeyMapping COMPUTER = key("computer", InputConstants.KEY_K);
    public static final KeyMapping SHIELD = key("shield", InputConstants.KEY_H);
    public static final KeyMapping CLOAK = key("cloak", InputConstants.KEY_C);
    public static final KeyMapping ARM = key("arm", InputConstants.KEY_G);
    public static final KeyMapping TARGET = key("target", InputConstants.KEY_T);
    public static final KeyMapping FIRE = key("fire", InputConstants.KEY_R);
    public static final KeyMapping FRIENDLY_FIRE = key("friendly_fire", InputConstants.KEY_Y);

    /// How far, in blocks, a target may be picked, and how close to the line of sight, as the cosine of the angle.
    private static final double TARGET_RANGE = 64.0;
    /**
     * cos 6° is about 0.9945. A thing must lie within 6° of the look line to be picked.
     */
    private static final double TARGET_CONE = Math.cos(Math.toRadians(6.0));
    /**
     * Only these keys go to the server as presses. DESCEND, COMPUTER, TARGET and FIRE are handled
     * here.
     */
    private static final Map<KeyMapping, PuddleJumperEntity.Button> BUTTONS = Map.of(
            HEADLIGHTS, PuddleJumperEntity.Button.HEADLIGHTS, POWER, PuddleJumperEntity.Button.POWER,
            PODS, PuddleJumperEntity.Button.PODS, DOOR, PuddleJumperEntity.Button.DOOR,
            SHIELD, PuddleJumperEntity.Button.SHIELD, CLOAK, PuddleJumperEntity.Button.CLOAK,
            ARM, PuddleJumperEntity.Button.WEAPONS, FRIENDLY_FIRE, PuddleJumperEntity.Button.FRIENDLY_FIRE);

    /// The id of the drones' target; -1 for none.
    private static int target = -1;

    private JumperKeys() {
    }

    private static KeyMapping key(final String name, final int key) {
        return new KeyMapping("key.sgcraft." + name, key, CATEGORY);
    }

    /// The drones' target the player picked, while it is still there.
    public static @Nullable Entity target(final PuddleJumperEntity jumper) {
        // The id is looked up each call. A target that died or is gone reads as none, though its
        // id is kept.
        final Entity picked = target < 0 ? null : jumper.level().getEntity(target);
        return picked != null && picked.isAlive() ? picked : null;
    }

    /// Acts on the keys pressed since the last tick.
    public static void tick(final Minecraft minecraft) {
        final LocalPlayer player = minecraft.player;
        final PuddleJumperEntity jumper = player != null && player.getVehicle() instanceof final PuddleJumperEntity ridden
                ? ridden : null;
        // Presses made behind a screen or off a jumper are drained, so they do not all fire once
        // the screen closes or the player boards. A screen keeps the target; leaving the jumper
        // forgets it.
        if (jumper == null || minecraft.gui.screen() != null) {
            drop();
            if (jumper == null) {
                target = -1;
            }
            return;
        }
        // Only the controlling passenger sets the climb. Jump wins when both keys are held.
        if (jumper.getControllingPassenger() == player) {
            jumper.setClimb(minecraft.options.keyJump.isDown() ? 1 : DESCEND.isDown() ? -1 : 0);
        }
        BUTTONS.forEach((key, button) -> {
            // One payload per click, so two clicks within a tick send two presses.
            while (key.consumeClick()) {
                ClientPlatform.get().sendToServer(new JumperPayloads.Press(button));
            }
        });
        while (TARGET.consumeClick()) {
            // Each click re-picks; the last pick stands.
            target = pick(player, jumper);
        }
        while (FIRE.consumeClick()) {
            final Entity aimed = target(jumper);
            // A launch is sent even with no target, as -1.
            ClientPlatform.get().sendToServer(new JumperPayloads.Launch(aimed == null ? -1 : aimed.getId()));
        }
        // This comes last so the other keys this tick are acted on first. drop() then clears
        // clicks still queued, DESCEND among them, so none fire once the screen shuts.
        if (COMPUTER.consumeClick()) {
            drop();
            DialingComputerScreen.openAboard();
        }
    }

    /// Forgets the presses not acted on.
    private static void drop() {
        // KeyMapping counts clicks until they are consumed. Left alone they would pile up and all
        // fire later.
        for (final KeyMapping key : new KeyMapping[]{DESCEND, COMPUTER, TARGET, FIRE}) {
            while (key.consumeClick()) {
                // dropped
            }
        }
        BUTTONS.keySet().forEach(key -> {
            while (key.consumeClick()) {
                // dropped
            }
        });
    }

    /// The living thing nearest the player's line of sight within range, not aboard the jumper; -1 for none.
    static int pick(final LocalPlayer player, final PuddleJumperEntity jumper) {
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getLookAngle();
        int best = -1;
        // Starting at the cone's cosine admits only things strictly inside it. The highest cosine
        // wins: the thing nearest the line of sight, not the nearest in distance.
        double bestCos = TARGET_CONE;
        // The search box is a 128-block cube; the distance check below trims it to a 64-block
        // sphere. The player and anything riding this jumper are left out.
        for (final Entity entity : player.level().getEntities(player, new AABB(eye, eye).inflate(TARGET_RANGE),
                entity -> entity instanceof LivingEntity && entity.isAlive() && entity.getVehicle() != jumper)) {
            final Vec3 to = entity.getBoundingBox().getCenter().subtract(eye);
            final double distance = to.length();
            // A thing centred on the eye counts as dead ahead.
            final double cos = distance == 0.0 ? 1.0 : to.dot(look) / distance;
            if (distance <= TARGET_RANGE && cos > bestCos) {
                bestCos = cos;
                best = entity.getId();
            }
        }
        return best;
    }
}
