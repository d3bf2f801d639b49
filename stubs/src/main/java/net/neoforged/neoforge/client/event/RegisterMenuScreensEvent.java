// Stand-in for NeoForge's RegisterMenuScreensEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted once at start-up: the screen for each kind of menu. */
public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();

    public <M extends AbstractContainerMenu, U extends Screen> void register(final MenuType<? extends M> type,
            final MenuScreens.ScreenConstructor<M, U> screen) {
        // A second screen replaces the first here, unlike the game, which throws on a duplicate.
        this.screens.put(type, screen);
    }

    @SuppressWarnings("unchecked")
    public <M extends AbstractContainerMenu> MenuScreens.ScreenConstructor<M, ?> screen(final MenuType<M> type) {
        return (MenuScreens.ScreenConstructor<M, ?>) this.screens.get(type);
    }
}
