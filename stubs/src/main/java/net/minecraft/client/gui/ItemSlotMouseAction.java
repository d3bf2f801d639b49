// Stand-in for Minecraft's ItemSlotMouseAction (not the real game): only the members the project calls.
package net.minecraft.client.gui;

import net.minecraft.world.inventory.Slot;

/** Extra mouse handling for some slots. */
public interface ItemSlotMouseAction {

    boolean matches(Slot slot);

    void onStopHovering(Slot slot);
}
