// Stand-in for Minecraft's EquipmentSlot (not the real game): only the members the project calls.
package net.minecraft.world.entity;

/** Where a living entity holds or wears an item: its hands and its armour. */
public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
