package com.valsalor.sgcraft.mod.client.strata;

import com.valsalor.sgcraft.mod.client.MenuScreen;
import com.valsalor.sgcraft.mod.client.zpm.ZpmScreen;
import com.valsalor.sgcraft.mod.generator.NaquadahGeneratorMenu;
import com.valsalor.sgcraft.mod.rings.RingPlatformMenu;
import com.valsalor.sgcraft.mod.shield.CityShieldMenu;
import com.valsalor.sgcraft.mod.zpm.ZpmMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.control.display.Label;
import org.renvebex.strata.api.control.display.ProgressBar;
import org.renvebex.strata.api.layout.AbsolutePanel;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.ThemeRef;
import org.renvebex.strata.minecraft.ContainerContent;
import org.renvebex.strata.minecraft.MenuPanel;
import org.renvebex.strata.minecraft.SlotRendering;
import org.renvebex.strata.minecraft.StrataContainerScreen;

/// The Strata views of the mod's device menus, shown in place of their plain screens while
/// [com.valsalor.sgcraft.mod.client.StrataScreens#enabled()]: the menu's slots in a [MenuPanel] where the plain
/// screen has them, with the menu's readings in the toolkit's labels and bars, read again each tick, and its actions
/// on the toolkit's buttons, sent to the server as the plain screen sends them.
public final class StrataViews {

    /**
     * The panel's size. The menu's slots and every control are placed from its top-left corner.
     */
    static final int WIDTH = 176;
    static final int HEIGHT = 166;
    private static final int BACKGROUND = 0xFFC6C6C6;

    private StrataViews() {
    }

    /// A ring platform: its naquadah slot, and the energy it holds.
    public static Screen ringPlatform(final RingPlatformMenu menu, final Inventory inventory, final Component title) {
        return view(menu, inventory, title, (ui, root, readings) -> {
            root.add(ui.label("Naquadah"), 8, 39);
            final ProgressBar energy = bar(ui);
            root.add(energy, 104, 36);
            readings.accept(() -> show(energy, menu.stored(), menu.capacity()));
        });
    }

    /// A naquadah generator: its fuel slot, the energy it stores, and its switch.
    public static Screen generator(final NaquadahGeneratorMenu menu, final Inventory inventory, final Component title) {
        return view(menu, inventory, title, (ui, root, readings) -> {
            // The switch starts with no text. Its first reading, run at once, sets it.
            final Button power = button(ui, () -> press(menu, NaquadahGeneratorMenu.SWITCH));
            final Label running = ui.label();
            final ProgressBar energy = bar(ui);
            root.add(power, 8, 30).add(running, 8, 56).add(energy, 104, 36);
            readings.accept(() -> {
                power.setText(menu.on() ? "Turn off" : "Turn on");
                running.setText(menu.on() ? "Running" : "Off");
                show(energy, menu.stored(), menu.capacity());
            });
        });
    }

    /// A ZPM console or hub: its ZPM slots, how many charged ZPMs are loaded, and the energy they hold.
    public static Screen zpm(final ZpmMenu menu, final Inventory inventory, final Component title) {
        return view(menu, inventory, title, (ui, root, readings) -> {
            final Label loaded = ui.label();
            final Label stored = ui.label();
            root.add(loaded, 8, 58).add(stored, 8, 70);
            readings.accept(() -> {
                loaded.setText(ZpmScreen.loaded(menu));
                stored.setText(MenuScreen.energy(menu.stored()) + " stored");
            });
        });
    }

    /// A city shield generator: its ZPM slot, whether the shield is up, with a button to raise or lower it, and how
    /// far its walls stand along each axis, with buttons to narrow and widen it.
    public static Screen cityShield(final CityShieldMenu menu, final Inventory inventory, final Component title) {
        return view(menu, inventory, title, (ui, root, readings) -> {
            // Raise or lower is decided when pressed, from the state at that moment.
            final Button raise = button(ui, () -> press(menu, menu.active() ? CityShieldMenu.LOWER : CityShieldMenu.RAISE));
            final Label state = ui.label();
            root.add(raise, 8, 30).add(state, 8, 56);
            final List<Label> sizes = new ArrayList<>();
            // The three axes in the order X, Y, Z, matching `CityShieldMenu.size` and the
            // `SHRINK`/`GROW` offsets.
            for (int axis = 0; axis < 3; axis++) {
                final int shrink = CityShieldMenu.SHRINK + axis;
                final int grow = CityShieldMenu.GROW + axis;
                final Label size = ui.label();
                sizes.add(size);
                root.add(size, 102, 20 + axis * 21)
                        .add(button(ui, () -> press(menu, shrink)).setText("-").setSize(20.0F, 20.0F), 128, 16 + axis * 21)
                        .add(button(ui, () -> press(menu, grow)).setText("+").setSize(20.0F, 20.0F), 150, 16 + axis * 21);
            }
            readings.accept(() -> {
                raise.setText(menu.active() ? "Lower" : "Raise");
                state.setText(menu.active() ? "Shield up" : "Shield down");
                for (int axis = 0; axis < 3; axis++) {
                    sizes.get(axis).setText("XYZ".charAt(axis) + " " + menu.size(axis));
                }
            });
        });
    }

    /// A button 60 wide that does `action` when pressed.
    static Button button(final ComponentFactory ui, final Runnable action) {
        // The text is left empty for the caller or a reading to set. The size is 60 by 20.
        return ui.button("").setSize(60.0F, 20.0F).onEvent(Button.PRESSED, event -> action.run());
    }

    /// Presses the menu's button `id` on the server, as the menu's `clickMenuButton` takes it.
    static void press(final AbstractContainerMenu menu, final int id) {
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /// A bar 64 wide.
    static ProgressBar bar(final ComponentFactory ui) {
        return ui.progressBar().setSize(64.0F, 12.0F);
    }

    /// Fills the bar to `amount` of `most` and writes both on it.
    static void show(final ProgressBar bar, final double amount, final double most) {
        // The top of the range is at least 1, so a capacity of 0 gives an empty bar instead of a
        // zero range. The value is clamped to that top: 150 of 100 fills the bar, while its text
        // still reads 150 / 100.
        bar.setRange(0.0, Math.max(1.0, most)).setValue(Math.min(amount, Math.max(1.0, most)));
        bar.setText(MenuScreen.energy(amount) + " / " + MenuScreen.energy(most));
    }

    /// A view of `menu`: a panel the size of the plain screen, centred, its slots where the menu has them and its
    /// title at the top; `content` adds the rest, each reading it gives shown at once and again each tick.
    static <M extends AbstractContainerMenu> Screen view(final M menu, final Inventory inventory, final Component title,
                                                         final Content content) {
        final List<Runnable> readings = new ArrayList<>();
        // The list is cleared each time the content is built, so only the readings of the latest
        // controls are run.
        final ContainerContent<M> built = (ui, shown, panel) -> {
            readings.clear();
            final Label heading = ui.label(title.getString());
            final AbsolutePanel root = ui.absolutePanel().setSize(WIDTH, HEIGHT).setAnchor(Anchor.CENTER)
                    .setBackground(Paint.solid(BACKGROUND));
            // The slots' panel goes in first, covering the whole view, and the heading is placed
            // over it.
            root.add(panel.setSize(WIDTH, HEIGHT), 0, 0).add(heading, 8, 6);
            content.build(ui, root, reading -> {
                readings.add(reading);
                // Each reading runs as soon as it is given, so the controls show values before the
                // first tick.
                reading.run();
            });
            return root;
        };
        // The view holds the same list the build fills, so readings added at build time reach
        // `containerTick`.
        return new View<>(menu, inventory, title, built, readings);
    }

    /// Adds a view's labels, bars and buttons to its root, placed from the menu's origin.
    @FunctionalInterface
    interface Content {
        /**
         * Each reading given to `readings` is run once straight away and again on every tick.
         */
        void build(ComponentFactory ui, AbsolutePanel root, Consumer<Runnable> readings);
    }

    /// A container screen whose readings are read again from the menu each tick.
    private static final class View<M extends AbstractContainerMenu> extends StrataContainerScreen<M> {

        private final List<Runnable> readings;

        View(final M menu, final Inventory inventory, final Component title, final ContainerContent<M> content,
             final List<Runnable> readings) {
            super(menu, inventory, title, WIDTH, HEIGHT, content, ThemeRef.platform(), SlotRendering.STRATA);
            this.readings = readings;
        }

        @Override
        protected void containerTick() {
            // Every reading of the latest build runs, each reading the menu afresh.
            this.readings.forEach(Runnable::run);
            super.containerTick();
        }
    }
}
