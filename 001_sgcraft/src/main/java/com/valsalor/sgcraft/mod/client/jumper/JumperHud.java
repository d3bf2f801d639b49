/*
 * Client HUD for a puddle jumper, with three entry points that each start from
 * Minecraft.getInstance(). extract draws a status panel for anyone riding a jumper. extractHotbar
 * draws control cells in the hotbar's place only for the helm seat and reports whether it drew.
 * vitalsShown tests the same helm condition. aboard and piloted are the shared lookups. The
 * jumper's state and JumperSettings.current() are read again every frame with nothing cached, and
 * the target comes from JumperKeys.
 */
package com.valsalor.sgcraft.mod.client.jumper;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.entity.JumperSeat;
import com.valsalor.sgcraft.mod.entity.JumperSettings;
import com.valsalor.sgcraft.mod.entity.PuddleJumperEntity;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/// The flight HUD of a puddle jumper. Everyone aboard sees the jumper's state: its drive and energy, hull, shield
/// and cloak, hatch, drones and their target. The pilot also sees the jumper's controls where the hotbar was, each
/// lit while it is on, and the vanilla vitals bars give way to the jumper's.
public final class JumperHud {

    public static final Identifier ID = SGCraft.id("jumper_hud");

    private static final int TEXT = 0xFFE0F0FF;
    private static final int DIM = 0xFF708090;
    private static final int ON = 0xFF40C0FF;
    private static final int BACK = 0x90000000;

    private JumperHud() {
    }

    /// Draws the jumper's state, top left, for a player aboard.
    public static void extract(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
        final Minecraft minecraft = Minecraft.getInstance();
        final PuddleJumperEntity jumper = aboard(minecraft);
        if (jumper == null) {
            return;
        }
        final int x = 4;
        final int y = 4;
        // The panel is 120 by 74 at (4, 4), with text rows 12 pixels apart from y + 4 to y + 64.
        graphics.fill(x, y, x + 120, y + 74, BACK);
        graphics.text(minecraft.font, jumper.powered() ? "Drive on" : "Drive off", x + 4, y + 4, jumper.powered() ? ON : DIM,
                      false);
        // The share is energy over capacity. bar clamps it, so values outside 0 to 1 still draw
        // inside the bar.
        bar(graphics, x + 60, y + 5, jumper.generatorEnergy() / JumperSettings.current().generatorCapacity(), ON);
        graphics.text(minecraft.font, "Hull", x + 4, y + 16, TEXT, false);
        // The bar shows hull remaining. Damage 30 of hull 120 gives 0.75, which fills 42 of the 56
        // pixels.
        bar(graphics, x + 60, y + 17, 1.0 - jumper.getDamage() / JumperSettings.current().hull(), 0xFF60E060);
        // Shield up takes precedence over cloaked in the text, and the line is highlighted when
        // either is on.
        graphics.text(minecraft.font, jumper.shieldUp() ? "Shield up" : jumper.cloaked() ? "Cloaked" : "Shield down",
                      x + 4, y + 28, jumper.shieldUp() || jumper.cloaked() ? ON : DIM, false);
        graphics.text(minecraft.font, jumper.hatchOpen() ? "Hatch open" : "Hatch shut", x + 4, y + 40, TEXT, false);
        // This produces, for example, "Armed, 3 drones, any target"; the last part appears only
        // while friendly fire is on.
        graphics.text(minecraft.font, (jumper.armed() ? "Armed, " : "Safe, ") + jumper.drones() + " drones"
                + (jumper.friendlyFire() ? ", any target" : ""), x + 4, y + 52, jumper.armed() ? 0xFFFFB040 : TEXT, false);
        final Entity target = JumperKeys.target(jumper);
        // The target is null when none was picked or the picked one is gone or dead. Otherwise the
        // distance is the rounded square root of the squared distance.
        graphics.text(minecraft.font, target == null ? "No target"
                : "Target at " + Math.round(Math.sqrt(target.distanceToSqr(jumper))) + " blocks", x + 4, y + 64,
                      target == null ? DIM : 0xFFFF6060, false);
    }

    /// In the hotbar's place, the pilot's controls; whether they were drawn, so the hotbar is not.
    public static boolean extractHotbar(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
        final Minecraft minecraft = Minecraft.getInstance();
        final PuddleJumperEntity jumper = piloted(minecraft);
        if (jumper == null) {
            return false;
        }
        // List order fixes the cells from left to right. Each cell pairs a label, the key whose
        // name is shown, and whether it is lit.
        final List<Control> controls = List.of(
                new Control("Drive", JumperKeys.POWER, jumper.powered()),
                new Control("Lights", JumperKeys.HEADLIGHTS, jumper.headlights()),
                new Control("Pods", JumperKeys.PODS, jumper.podsOut()),
                new Control("Hatch", JumperKeys.DOOR, jumper.hatchOpen()),
                new Control("Shield", JumperKeys.SHIELD, jumper.shieldUp()),
                new Control("Cloak", JumperKeys.CLOAK, jumper.cloaked()),
                new Control("Arm", JumperKeys.ARM, jumper.armed()),
                new Control("Any", JumperKeys.FRIENDLY_FIRE, jumper.friendlyFire()));
        final int cell = 36;
        // This centres the row. Eight cells of 36 are 288 wide, so on a GUI width of 480, left is
        // 96. Cells are 20 high, ending 2 pixels above the bottom.
        final int left = (minecraft.getWindow().getGuiScaledWidth() - cell * controls.size()) / 2;
        final int top = minecraft.getWindow().getGuiScaledHeight() - 22;
        for (int i = 0; i < controls.size(); i++) {
            final Control control = controls.get(i);
            final int x = left + i * cell;
            graphics.fill(x + 1, top, x + cell - 1, top + 20, control.on() ? 0xC0103040 : BACK);
            graphics.text(minecraft.font, control.label(), x + 3, top + 2, control.on() ? ON : DIM, false);
            // The key's name is cut to cell − 6 = 30 pixels so it fits inside its cell.
            graphics.text(minecraft.font, minecraft.font.plainSubstrByWidth(control.key().getTranslatedKeyMessage().getString(),
                          cell - 6), x + 3, top + 11, DIM, false);
        }
        return true;
    }

    /// Whether the jumper's state stands in for the vanilla vitals bars: while the player pilots a jumper.
    public static boolean vitalsShown() {
        // Only the helm seat counts; other passengers keep the vanilla bars.
        return piloted(Minecraft.getInstance()) != null;
    }

    private static @Nullable PuddleJumperEntity aboard(final Minecraft minecraft) {
        // This is null when there is no local player or the player's vehicle is not a jumper.
        return minecraft.player != null && minecraft.player.getVehicle() instanceof final PuddleJumperEntity jumper
                ? jumper : null;
    }

    private static @Nullable PuddleJumperEntity piloted(final Minecraft minecraft) {
        final PuddleJumperEntity jumper = aboard(minecraft);
        // Being aboard is not enough; the player's seat must be HELM.
        return jumper != null && jumper.seatOf(minecraft.player) == JumperSeat.HELM ? jumper : null;
    }

    private static void bar(final GuiGraphicsExtractor graphics, final int x, final int y, final double share,
                            final int color) {
        graphics.fill(x, y, x + 56, y + 6, 0xFF202020);
        // The dark track is drawn first, then the clamped fill. A share of 1.3 fills all 56
        // pixels, and a share of −0.2 fills none.
        graphics.fill(x, y, x + (int) Math.round(56 * Math.max(0.0, Math.min(1.0, share))), y + 6, color);
    }

    /**
     * One hotbar cell: its label, the key named under it, and whether it is lit.
     */
    private record Control(String label, KeyMapping key, boolean on) {
    }
}
