// Stand-in for Minecraft's Arrow (not the real game): only the members the project calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** An arrow, with whoever shot it. */
public class Arrow extends Entity {
    private @Nullable Entity owner;

    public Arrow(final EntityType<? extends Arrow> type, final Level level) {
        super(type, level);
    }

    public void setOwner(final @Nullable Entity owner) {
        this.owner = owner;
    }

    public @Nullable Entity getOwner() {
        return this.owner;
    }
}
