// Stand-in for Minecraft's ContainerInput (not the real game): only the members the project calls.
package net.minecraft.world.inventory;

/** What a click in a menu does. */
public enum ContainerInput {
    /** Takes up, puts down or swaps with the stack carried on the pointer. */
    PICKUP,
    /** Shift-click: sends the slot's stack where the menu sends it. */
    QUICK_MOVE,
    /** A number key: swaps the slot with that hotbar slot (40 for the off hand). */
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
