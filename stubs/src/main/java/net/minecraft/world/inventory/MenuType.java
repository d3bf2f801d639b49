// Stand-in for Minecraft's MenuType (not the real game): only the members the project calls.
package net.minecraft.world.inventory;

/** A kind of menu; named by registering it in {@code BuiltInRegistries.MENU}. */
public class MenuType<T extends AbstractContainerMenu> {
}
