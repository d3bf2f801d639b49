/*
 * Seats a local player on a puddle jumper spawned into a server overworld, then draws the hotbar
 * through JumperHud. It checks that the controls take the hotbar's place, that they show control
 * names with their keys, and that each text fits its cell.
 */
package com.valsalor.sgcraft.mod.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.client.jumper.JumperHud;
import com.valsalor.sgcraft.mod.entity.PuddleJumperEntity;
import com.valsalor.sgcraft.mod.entity.SGEntityTypes;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/// The pilot's controls in the hotbar's place.
class JumperHudTest {

    private static final Minecraft MC = ClientGame.MC;

    @AfterEach
    void leave() {
        // Drops the player, so the ride does not reach other tests that share MC.
        MC.player = null;
    }

    @Test
    void eachControlShowsTheKeyItIsBoundToWithinItsCell() {
        final ServerLevel level = new MinecraftServer().overworld();
        final PuddleJumperEntity jumper = (PuddleJumperEntity) SGEntityTypes.PUDDLE_JUMPER.create(level, EntitySpawnReason.COMMAND);
        level.addFreshEntity(jumper);
        MC.player = new LocalPlayer(new ClientLevel(Level.OVERWORLD), MC.getGameProfile());
        // The ride is set up before anything is drawn; the assertions below expect the pilot's
        // controls only while riding.
        MC.player.startRiding(jumper);

        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(MC);
        assertTrue(JumperHud.extractHotbar(graphics, null), "the pilot's controls stand in for the hotbar");
        assertTrue(graphics.texts().containsAll(List.of("Lights", "L", "Any", "Y")), graphics.texts().toString());
        for (final String text : graphics.texts()) {
            // The 32-pixel limit leaves room within the 36-pixel cell; a text that fails names
            // itself in the message.
            assertTrue(MC.font.width(text) <= 32, text + " runs past its 36 pixel cell");
        }
    }
}
