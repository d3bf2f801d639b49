package org.renvebex.strata.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Objects;

import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;

import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.visual.Visual;

/**
 * Minecraft items and player faces as {@link Visual}s.
 */
public final class MinecraftVisuals {
    /**
     * An item's nominal footprint.
     */
    public static final Size ITEM_SIZE = new Size(16f, 16f);

    /**
     * A player's face: the front of the skin's head.
     */
    public static final Size PLAYER_FACE_SIZE = new Size(8f, 8f);

    private MinecraftVisuals() {
    }

    /**
     * An item with all its decorations: stack count and damage bar.
     */
    public static Visual item(final ItemStack stack) {
        return MinecraftVisuals.item(stack, ItemDecorations.ALL);
    }

    /**
     * An item, drawn from a copy of {@code stack}.
     */
    public static Visual item(final ItemStack stack, final ItemDecorations decorations) {
        // The stack is copied, so later changes to the caller's stack do not change the visual or
        // its equality.
        return new ItemVisual(stack.copy(), decorations, false, 0);
    }

    /**
     * A player's face from their game profile, with the hat (second) layer.
     */
    public static Visual playerFace(final GameProfile profile) {
        // The profile is wrapped as already resolved.
        return MinecraftVisuals.playerFace(ResolvableProfile.createResolved(profile), true);
    }

    /**
     * A player's face from a resolvable profile, with the hat (second) layer.
     */
    public static Visual playerFace(final ResolvableProfile profile) {
        return MinecraftVisuals.playerFace(profile, true);
    }

    /**
     * A player's face from a resolvable profile.
     */
    public static Visual playerFace(final ResolvableProfile profile, final boolean hat) {
        return new ProfileFaceVisual(profile, hat);
    }

    /**
     * A player's face from a resolved skin, with the hat (second) layer.
     */
    public static Visual playerFace(final PlayerSkin skin) {
        return MinecraftVisuals.playerFace(skin, true);
    }

    /**
     * A player's face from a resolved skin.
     */
    public static Visual playerFace(final PlayerSkin skin, final boolean hat) {
        return new SkinFaceVisual(skin, hat);
    }

    /**
     * Which of an item's decorations to draw.
     */
    public record ItemDecorations(boolean count, boolean damageBar) {
        public static final ItemDecorations ALL = new ItemDecorations(true, true);
        public static final ItemDecorations NONE = new ItemDecorations(false, false);
    }

    // ItemStack has identity equality, so equality and hashing compare the stacks' items, components and counts.
    record ItemVisual(
            ItemStack stack,
            ItemDecorations decorations,
            boolean fake,
            int seed
    ) implements Visual {
        ItemVisual {
            Objects.requireNonNull(stack, "stack");
            Objects.requireNonNull(decorations, "decorations");
        }

        @Override
        public Size size() {
            return MinecraftVisuals.ITEM_SIZE;
        }

        @Override
        public boolean equals(final Object other) {
            // ItemStack.matches compares item, components and count, which keeps equality in line
            // with hashCode below.
            return other instanceof ItemVisual(final ItemStack otherStack, final ItemDecorations otherDecorations,
                                               final boolean otherFake, final int otherSeed)
                    && ItemStack.matches(this.stack, otherStack)
                    && this.decorations.equals(otherDecorations)
                    && this.fake == otherFake
                    && this.seed == otherSeed;
        }

        @Override
        public int hashCode() {
            // Count is hashed on top of item and components because hashItemAndComponents leaves
            // it out and matches compares it.
            return 31 * (31 * (31 * (31 * ItemStack.hashItemAndComponents(this.stack) + this.stack.getCount())
                    + this.decorations.hashCode()) + Boolean.hashCode(this.fake)) + this.seed;
        }

        @Override
        public String toString() {
            return "ItemVisual[" + this.stack
                    + ", " + this.decorations
                    + (this.fake ? ", fake" : "")
                    + ", seed " + this.seed + "]";
        }
    }

    record ProfileFaceVisual(ResolvableProfile profile, boolean hat) implements Visual {
        ProfileFaceVisual {
            Objects.requireNonNull(profile, "profile");
        }

        @Override
        public Size size() {
            return MinecraftVisuals.PLAYER_FACE_SIZE;
        }
    }

    record SkinFaceVisual(PlayerSkin skin, boolean hat) implements Visual {
        SkinFaceVisual {
            Objects.requireNonNull(skin, "skin");
        }

        @Override
        public Size size() {
            return MinecraftVisuals.PLAYER_FACE_SIZE;
        }
    }
}
