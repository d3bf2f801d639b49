package com.valsalor.sgcraft.mod.gate;

import net.minecraft.world.Container;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SlabBlock;

/// Where a gate's chevrons sit around its ring, in degrees counted anticlockwise from the right, so the top is 90.
/// Nine chevrons sit 40 degrees apart, the first at the top and the others in turn to its right and left. The
/// lowest two reach down beside the base; when the base is camouflaged they are drawn together towards the top,
/// clear of the camouflage: to 33 degrees over half blocks, 30 over full ones.
public final class ChevronSpacing {

    public static final double NATURAL = 40.0;
    public static final double OVER_HALF_BLOCKS = 33.0;
    public static final double OVER_FULL_BLOCKS = 30.0;
    private static final double TOP = 90.0;
    /// The farthest a chevron of a nine chevron gate sits from the top, in steps.
    private static final int LOWEST_STEP = 4;

    private ChevronSpacing() {
    }

    /// The spacing of a gate with these chevrons over this camouflage. Only gates with an eighth or ninth chevron
    /// reach down to the camouflage.
    public static double of(final int chevrons, final Container camouflage) {
        // With seven or fewer chevrons none reaches down to the base.
        if (chevrons < 8) {
            return NATURAL;
        }
        double spacing = NATURAL;
        // Every slot counts and the tightest spacing wins: one full block gives 30 even beside
        // slabs at 33.
        for (int slot = 0; slot < camouflage.getContainerSize(); slot++) {
            final ItemStack stack = camouflage.getItem(slot);
            if (stack.getItem() instanceof BlockItem item) {
                spacing = Math.min(spacing, item.getBlock() instanceof SlabBlock ? OVER_HALF_BLOCKS : OVER_FULL_BLOCKS);
            }
        }
        return spacing;
    }

    /// The angle of the chevron at `position`: 0 at the top, odd positions stepping right and even ones left.
    public static double angle(final int position, final double spacing) {
        // Position 0 gives 90; 1 gives 50 and 2 gives 130 at 40 apart; 8 gives 90 + 4 × 40 = 250.
        final int step = (position + 1) / 2;
        return position % 2 == 1 ? TOP - step * spacing : TOP + step * spacing;
    }

    /// Moves an angle of the natural spacing to where `spacing` puts it. The top stays; the chevrons' arc is drawn
    /// in to the new spacing and the rest of the ring stretched to meet the bottom, which stays too. Whole turns
    /// carry over.
    public static double squeeze(final double angle, final double spacing) {
        // Counts whole turns so the offset from the top falls in [-180, 180); 450 gives one turn
        // and offset 0.
        final double turns = Math.floor((angle - TOP + 180.0) / 360.0);
        final double offset = angle - TOP - turns * 360.0;
        final double distance = Math.abs(offset);
        final double arc = LOWEST_STEP * NATURAL;
        // Inside the 160 degree chevron arc angles scale by spacing/40; beyond it the rest
        // stretches to 180. At 30, an offset of 170 becomes 120 + 10 × 60 / 20 = 150, and 180
        // stays 180.
        final double moved = distance <= arc ? distance * spacing / NATURAL
                : LOWEST_STEP * spacing + (distance - arc) * (180.0 - LOWEST_STEP * spacing) / (180.0 - arc);
        return TOP + turns * 360.0 + Math.copySign(moved, offset);
    }
}
