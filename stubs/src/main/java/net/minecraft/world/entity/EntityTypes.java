// Stand-in for Minecraft's EntityTypes (not the real game): only the members the project calls.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;

/** The game's own kinds of entity. */
public final class EntityTypes {

    public static final EntityType<Villager> VILLAGER = new EntityType<>(Identifier.fromNamespaceAndPath("minecraft", "villager"));

    private EntityTypes() {
    }
}
