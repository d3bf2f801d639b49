// Stand-in for Minecraft's MenuType (not the real game): only the members the project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

/** A kind of menu; named by registering it in {@code BuiltInRegistries.MENU}. */
public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    /** A type without a way to make its menus. */
    public MenuType() {
        this.constructor = null;
    }

    public MenuType(final MenuSupplier<T> constructor, final FeatureFlagSet requiredFeatures) {
        // The feature flags are dropped here; the game's MenuType keeps them.
        this.constructor = constructor;
    }

    /** The client's menu of this type. */
    public T create(final int containerId, final Inventory inventory) {
        return this.constructor.create(containerId, inventory);
    }

    /** Makes a type's menu on the client. */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {

        T create(int containerId, Inventory inventory);
    }
}
