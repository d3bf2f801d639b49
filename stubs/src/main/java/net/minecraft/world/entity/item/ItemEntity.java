// Stand-in for Minecraft's ItemEntity (not the real game): only the members the project calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item stack lying in the world. */
public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(final Level level, final double x, final double y, final double z, final ItemStack item) {
        super(EntityTypes.ITEM, level);
        this.item = item;
        this.setPos(x, y, z);
    }

    public ItemStack getItem() {
        return this.item;
    }
}
