// Stand-in for Minecraft's Zombie (not the real game): only the members the project calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** A zombie, or one of its kin such as the zombified piglin. */
public class Zombie extends Mob implements Enemy {

    public Zombie(final EntityType<? extends Zombie> type, final Level level) {
        super(type, level);
    }
}
