// Stand-in for Minecraft's BuiltInRegistries (not the real game): only the members the project calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /**
     * Both start empty, unlike Minecraft's filled registries.
     */
    public static final Registry<MenuType<?>> MENU = new MappedRegistry<>();
    public static final Registry<Block> BLOCK = new MappedRegistry<>();

    private BuiltInRegistries() {
    }
}
