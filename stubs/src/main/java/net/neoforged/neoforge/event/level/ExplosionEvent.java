// Stand-in for NeoForge's ExplosionEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Posted for a blast in a world. */
public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(final Level level, final Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return this.level;
    }

    public Explosion getExplosion() {
        return this.explosion;
    }

    /** Posted once the blast knows what it hits: blocks and entities taken out of the lists are spared. */
    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entities;
        private final List<BlockPos> blocks;

        public Detonate(final Level level, final Explosion explosion, final List<Entity> entities, final List<BlockPos> blocks) {
            super(level, explosion);
            this.entities = entities;
            this.blocks = blocks;
        }

        public List<BlockPos> getAffectedBlocks() {
            return this.blocks;
        }

        public List<Entity> getAffectedEntities() {
            return this.entities;
        }
    }
}
