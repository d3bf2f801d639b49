// Stand-in for Minecraft's EntityTypes (not the real game): only the members the project calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.arrow.Arrow;

/** The game's own kinds of entity. */
public final class EntityTypes {

    /**
     * With no factory, create gives null for this type in this stub, unlike the game, where the
     * villager type makes a new villager.
     */
    public static final EntityType<Villager> VILLAGER = new EntityType<>(Identifier.fromNamespaceAndPath("minecraft", "villager"));

    public static final EntityType<Pig> PIG = EntityType.Builder.of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F).build(key("pig"));
    public static final EntityType<Zombie> ZOMBIE = EntityType.Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build(key("zombie"));
    /** A zombified piglin: a zombie here. */
    public static final EntityType<Zombie> ZOMBIFIED_PIGLIN = EntityType.Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F)
            .build(key("zombified_piglin"));
    public static final EntityType<ArmorStand> ARMOR_STAND = EntityType.Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F)
            .build(key("armor_stand"));
    public static final EntityType<Arrow> ARROW = EntityType.Builder.of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).build(key("arrow"));
    /** Made only by their constructor, so a type without a factory. */
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(Identifier.fromNamespaceAndPath("minecraft", "item"));

    private EntityTypes() {
    }

    private static ResourceKey<EntityType<?>> key(final String name) {
        return ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("minecraft", name));
    }
}
