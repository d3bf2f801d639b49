// Stand-in for Minecraft's WorldlyContainer (not the real game): only the members the project calls.
package net.minecraft.world;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A container whose slots hoppers and pipes reach through each face of its block by their own rules. */
public interface WorldlyContainer extends Container {

    /** The slots reached through the face. */
    int[] getSlotsForFace(Direction side);

    /** Whether the stack may go into the slot through the face (null when not through a face). */
    boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side);

    /** Whether the stack may be taken out of the slot through the face. */
    boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side);
}
