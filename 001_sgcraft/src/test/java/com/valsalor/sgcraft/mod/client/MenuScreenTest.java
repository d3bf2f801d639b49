/*
 * Checks the mod's plain menu screens in two ways. The generator's screen is opened over a menu
 * with data set by hand, drawn and clicked, and the button clicks that the game mode records are
 * counted. Then, with Strata views turned off, the screen factories that SGCraftClientNeoForge
 * registers are used for each listed menu type. Each screen's private background texture is looked
 * up as a classpath resource.
 */
package com.valsalor.sgcraft.mod.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.client.generator.GeneratorScreen;
import com.valsalor.sgcraft.mod.dhd.DhdFuelMenu;
import com.valsalor.sgcraft.mod.gate.GateBaseMenu;
import com.valsalor.sgcraft.mod.generator.NaquadahGeneratorMenu;
import com.valsalor.sgcraft.mod.malp.MalpMenu;
import com.valsalor.sgcraft.mod.power.BatteryChargerMenu;
import com.valsalor.sgcraft.mod.power.PowerUnitMenu;
import com.valsalor.sgcraft.mod.rings.RingPlatformMenu;
import com.valsalor.sgcraft.mod.shield.CityShieldMenu;
import com.valsalor.sgcraft.mod.zpm.ZpmMenu;
import com.valsalor.sgcraft.neoforge.SGCraftClientNeoForge;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/// The plain screens of the mod's menus: they show the menu's data, and their buttons press the menu's buttons on
/// the server.
class MenuScreenTest {

    private static final Minecraft MC = ClientGame.MC;

    @AfterEach
    void close() {
        // Clears the screen after each test.
        MC.gui.setScreen(null);
    }

    @Test
    void theGeneratorsSwitchPressesItsMenuButton() {
        // Slots 0 and 1 carry 20000 and 50000, drawn as 20.0k / 50.0k. Slot 2 is left at 0, and
        // the screen is expected to show Off.
        final SimpleContainerData data = new SimpleContainerData(3);
        data.set(0, 20000);
        data.set(1, 50000);
        // Container id 7 is the first number the recorded click must carry; the last argument is
        // an empty callback.
        final NaquadahGeneratorMenu menu = new NaquadahGeneratorMenu(7, new Inventory(), new SimpleContainer(1), data, () -> {
        });
        MC.gui.setScreen(new GeneratorScreen(menu, new Inventory(), Component.literal("Generator")));
        assertTrue(ClientGame.draw(0, 0).texts().containsAll(List.of("Turn on", "Off", "20.0k / 50.0k")));

        // Counts first, because the list holds clicks from earlier tests too.
        final int clicks = MC.gameMode.buttonClicks().size();
        // Centres a 176 by 166 panel. On a 320 by 240 screen, for example, left is 72 and top is
        // 37.
        final int left = (MC.gui.screen().width - 176) / 2;
        final int top = (MC.gui.screen().height - 166) / 2;
        // (8, 30) is the switch's corner within the panel; adding 30 and 10 reaches inside it.
        ClientGame.click(left + 8 + 30, top + 30 + 10);
        assertEquals(clicks + 1, MC.gameMode.buttonClicks().size());
        // The click is recorded as the container id followed by the menu's SWITCH button id.
        assertArrayEquals(new int[]{7, NaquadahGeneratorMenu.SWITCH}, MC.gameMode.buttonClicks().getLast());
        // Two pixels in from the panel's corner there is no button, so the count must not change.
        ClientGame.click(left + 2, top + 2);
        assertEquals(clicks + 1, MC.gameMode.buttonClicks().size(), "a click beside the button presses nothing");
    }

    @Test
    void eachPlainScreensBackgroundIsAResourceOfTheMod() throws Exception {
        // With Strata views turned off, the registered factories must give MenuScreens, as the
        // check below needs.
        StrataScreens.setPreferred(false);
        final RegisterMenuScreensEvent screens = new RegisterMenuScreensEvent();
        SGCraftClientNeoForge.registerScreens(screens);
        // The field is private, so it is read by reflection after setAccessible.
        final Field background = MenuScreen.class.getDeclaredField("background");
        background.setAccessible(true);
        try {
            for (final MenuType<?> type : List.of(DhdFuelMenu.TYPE, GateBaseMenu.TYPE, PowerUnitMenu.TYPE,
                    NaquadahGeneratorMenu.TYPE, RingPlatformMenu.TYPE, BatteryChargerMenu.TYPE, MalpMenu.TYPE,
                    ZpmMenu.SINGLE, ZpmMenu.HUB, CityShieldMenu.TYPE)) {
                final Object screen = open(screens, type);
                final Identifier texture = (Identifier) background.get(assertInstanceOf(MenuScreen.class, screen));
                // Builds /assets/<namespace>/<path> from the Identifier; if the file is not on the
                // classpath, the test fails and names the screen and the texture.
                assertNotNull(MenuScreen.class.getResource("/assets/" + texture.getNamespace() + "/" + texture.getPath()),
                              screen.getClass().getSimpleName() + "'s background " + texture + " isn't shipped");
            }
        } finally {
            // Restores the preference even when an assertion fails, so later tests still get
            // Strata views.
            StrataScreens.setPreferred(true);
        }
    }

    /**
     * Creates a menu of the type with id 1 and a new inventory, then the screen that the
     * registered factory builds for it.
     */
    private static <M extends AbstractContainerMenu> Object open(final RegisterMenuScreensEvent screens, final MenuType<M> type) {
        return screens.screen(type).create(type.create(1, new Inventory()), new Inventory(), Component.literal("Menu"));
    }
}
