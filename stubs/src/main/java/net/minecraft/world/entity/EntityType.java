// Stand-in for Minecraft's EntityType (not the real game): only the members the project calls.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** A kind of entity, named by its id. */
public final class EntityType<T extends Entity> {

    private final Identifier id;

    EntityType(final Identifier id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return this.id.toString();
    }

    private @Nullable EntityFactory<T> factory;
    private float width = 0.6F;
    private float height = 1.8F;

    /** A new entity of this type in the world; null for a type that can't be made so. */
    public @Nullable T create(final Level level) {
        return this.factory == null ? null : this.factory.create(this, level);
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    /** Makes an entity of a type. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {

        T create(EntityType<T> type, Level level);
    }

    /** Puts a type together. */
    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(final EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(final EntityFactory<T> factory, final MobCategory category) {
            // The category is dropped here, but Minecraft's keeps it on the type.
            return new Builder<>(factory);
        }

        public Builder<T> sized(final float width, final float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** Entities of the type aren't saved with their chunk. */
        public Builder<T> noSave() {
            // This is ignored here, and so is noSummon.
            return this;
        }

        /** The summon command can't make them. */
        public Builder<T> noSummon() {
            return this;
        }

        public EntityType<T> build(final ResourceKey<EntityType<?>> key) {
            final EntityType<T> type = new EntityType<>(key.identifier());
            type.factory = this.factory;
            type.width = this.width;
            type.height = this.height;
            return type;
        }
    }

    /** A new entity of this type in the world, made for the reason given; null for a type that can't be made so. */
    public @Nullable T create(final Level level, final EntitySpawnReason reason) {
        // The reason is ignored in this stub.
        return this.create(level);
    }
}
