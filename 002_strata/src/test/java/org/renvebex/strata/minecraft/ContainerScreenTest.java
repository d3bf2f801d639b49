/*
 * Opens StrataContainerScreen over a two-slot test menu. The content factory places the supplied
 * MenuPanel in its own layout, and the tests check that vanilla slot clicks follow where the panel
 * is drawn. The first test also checks that the client config file is written with its default,
 * that an ItemDisplay shows its item's tooltip on hover, and that listing the menu's type under
 * forceVanillaSlotsFor switches the screen to vanilla slot rendering. The second checks that a
 * right-click which opens a context menu takes no items, and that once the panel is removed and
 * the screen re-initialised, its slots take no clicks.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.menu.Menu;
import org.renvebex.strata.api.layout.StackPanel;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.theme.ThemeRef;
import org.renvebex.strata.minecraft.control.ItemDisplay;

/** Container screens with a MenuPanel, the client config file, and an ItemDisplay. */
class ContainerScreenTest {

    /**
     * Registered once, when the class loads, in the built-in menu registry under test:chest, the
     * id the config names later.
     */
    static final MenuType<Chest> TYPE = Registry.register(BuiltInRegistries.MENU,
            Identifier.fromNamespaceAndPath("test", "chest"), new MenuType<>());

    /**
     * A minimal menu: two slots over a two-item container, no quick move, and always valid for any
     * player.
     */
    static final class Chest extends AbstractContainerMenu {
        final SimpleContainer items = new SimpleContainer(2);

        Chest() {
            super(TYPE, 1);
            // Slot positions count from the panel: slot 0 at (8, 8), slot 1 at (26, 8), 18 pixels
            // apart.
            this.addSlot(new Slot(this.items, 0, 8, 8));
            this.addSlot(new Slot(this.items, 1, 26, 8));
        }

        @Override
        public ItemStack quickMoveStack(final Player player, final int index) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(final Player player) {
            return true;
        }
    }

    /**
     * Sets the screen, ticks and draws once. It returns the MenuPanel the content factory received
     * through a one-slot array; the ItemDisplay goes back through the caller's array the same way.
     */
    private static MenuPanel[] show(final Chest menu, final ItemDisplay[] display) {
        final MenuPanel[] panel = new MenuPanel[1];
        Game.MC.gui.setScreen(new StrataContainerScreen<>(menu, new Inventory(), Component.literal("Chest"), 176, 166,
                (ui, chest, made) -> {
                    panel[0] = made;
                    display[0] = new ItemDisplay(ui, new ItemStack(Identifier.tryParse("minecraft:diamond")));
                    // The label, the item display and the 176 by 90 panel are stacked in that
                    // order, so the panel sits below the other two.
                    return ui.stackPanel().add(ui.label("Stored")).add(display[0]).add(made.setSize(176, 90));
                }, ThemeRef.platform(), SlotRendering.STRATA));
        Game.MC.tick();
        Game.draw();
        return panel;
    }

    @Test
    void slotsFollowThePanelAndTheConfigForcesVanillaSlots() throws IOException {
        final Path config = StrataClientConfig.file(Game.MC.gameDirectory.toPath());
        // Deleting the file first means the screen has to write a fresh default one.
        Files.deleteIfExists(config);
        final Chest menu = new Chest();
        menu.items.setItem(0, new ItemStack(Identifier.tryParse("minecraft:iron_ingot"), 10));
        final ItemDisplay[] display = new ItemDisplay[1];

        final Rect panel = show(menu, display)[0].bounds();
        assertTrue(Files.readString(config).contains("forceVanillaSlots"), "the default file is written");
        assertEquals(SlotRendering.STRATA, ((StrataContainerScreen<?>) Game.MC.gui.screen()).slotRendering());
        assertTrue(panel.y() >= display[0].bounds().bottom(), "the panel sits below the label and the item");
        final Rect item = display[0].bounds();
        Game.move(item.x() + 4, item.y() + 4);
        assertEquals("Diamond", ((Tooltip.Lines) display[0].tooltip().orElseThrow()).lines().getFirst().plain(),
                "hovering the item display shows the item's tooltip");

        // Slot 0 sits 8 pixels into the panel: a click there picks up its stack.
        Game.click(panel.x() + 16, panel.y() + 16);
        assertEquals(10, menu.getCarried().getCount());
        // The 10 carried items go down into empty slot 1.
        Game.click(panel.x() + 34, panel.y() + 16);
        assertEquals(10, menu.items.getItem(1).getCount(), "the stack is put down in slot 1");

        // The list holds the test menu's id and one entry that is not a string; the id still has
        // to force vanilla rendering on the next screen.
        Files.writeString(config, "{ \"forceVanillaSlotsFor\": [\"test:chest\", 5] }");
        // A new menu on a new screen, which now chooses VANILLA.
        show(new Chest(), display);
        assertEquals(SlotRendering.VANILLA, ((StrataContainerScreen<?>) Game.MC.gui.screen()).slotRendering());
    }

    @Test
    void aPressThatOpensAPopupStaysWithStrataAndAResizeAfterThePanelLeftOnlyParksTheSlots() {
        final Chest menu = new Chest();
        menu.items.setItem(0, new ItemStack(Identifier.tryParse("minecraft:iron_ingot"), 10));
        final StackPanel[] root = new StackPanel[1];
        final MenuPanel[] panel = new MenuPanel[1];
        final Menu[] context = new Menu[1];
        // Built directly rather than through show, so the test keeps the screen to re-initialise
        // it later.
        final StrataContainerScreen<Chest> screen = new StrataContainerScreen<>(menu, new Inventory(),
                Component.literal("Chest"), 176, 166, (ui, chest, made) -> {
                    context[0] = ui.menu().addItem("Sort", () -> { });
                    panel[0] = made;
                    // The context menu is set on the root panel, so a right-click over the slots
                    // can open it.
                    return root[0] = ui.stackPanel().add(made.setSize(176, 90)).setContextMenu(context[0]);
                }, ThemeRef.platform(), SlotRendering.STRATA);
        Game.MC.gui.setScreen(screen);
        Game.draw();
        final Rect at = panel[0].bounds();
        // The right-click lands over slot 0, which holds 10 items; it must open the context menu
        // and leave nothing carried.
        Game.click(at.x() + 16, at.y() + 16, Game.RIGHT);
        assertTrue(context[0].isOpen());
        assertTrue(menu.getCarried().isEmpty(), "the right-click that opened the context menu took no items");
        Game.key(Game.ESCAPE);

        // After the panel is taken out of the tree and the screen re-initialised at 320 by 240,
        // the slots are parked. at still holds the old coordinates, so the click below lands where
        // slot 0 used to be.
        root[0].remove(panel[0]);
        screen.init(Game.MC, 320, 240);
        Game.draw();
        Game.click(at.x() + 16, at.y() + 16);
        // Slot 0 still holds all 10 items.
        assertEquals(10, menu.items.getItem(0).getCount(), "the parked slots took no click");
    }
}
