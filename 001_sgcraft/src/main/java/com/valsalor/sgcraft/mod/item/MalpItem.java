package com.valsalor.sgcraft.mod.item;

import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.valsalor.sgcraft.mod.entity.MalpEntity;
import com.valsalor.sgcraft.mod.entity.SGEntityTypes;
import com.valsalor.sgcraft.mod.malp.MalpOptions;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/// A MALP, packed up. Used on a block it puts the MALP down on that face; a new one belongs to whoever puts it
/// down, a packed one keeps its owner, console, settings, battery and name. Used on a MALP console it pairs with
/// that console (see the console's block).
public class MalpItem extends Item {

    public MalpItem(final Properties properties) {
        super(properties);
    }

    /// The MALP packed up, with all it keeps.
    public static ItemStack of(final MalpEntity malp) {
        // A packed MALP keeps only what differs from a fresh one; every value left off here is
        // read back as its default by useOn.
        final ItemStack stack = new ItemStack(SGItems.MALP);
        if (malp.owner() != null) {
            stack.set(SGDataComponents.MALP_OWNER, malp.owner());
        }
        if (malp.console() != null) {
            stack.set(SGDataComponents.MALP_CONSOLE, malp.console());
        }
        // Settings equal to the defaults aren't written, and placing reads a missing value as the
        // defaults, so both come out the same.
        if (!malp.options().equals(MalpOptions.DEFAULTS)) {
            stack.set(SGDataComponents.MALP_OPTIONS, malp.options());
        }
        if (!malp.battery().isEmpty()) {
            // A copy, so the stack and the MALP it came from don't share one battery stack.
            stack.set(SGDataComponents.BATTERY, malp.battery().copy());
        }
        if (malp.getCustomName() != null) {
            stack.set(DataComponents.CUSTOM_NAME, malp.getCustomName());
        }
        return stack;
    }

    /// Whether the player may pair the packed MALP: it has no owner yet, or is theirs, or they are an admin.
    public static boolean mayHandle(final ItemStack stack, final Player player) {
        return SGPermissions.mayManage(stack.get(SGDataComponents.MALP_OWNER), player);
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        // Only the server places the MALP; the client just answers success.
        if (!(context.getLevel() instanceof final ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        // With no entity made, the use fails and the stack is kept.
        final MalpEntity malp = SGEntityTypes.MALP.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (malp == null) {
            return InteractionResult.FAIL;
        }
        final ItemStack stack = context.getItemInHand();
        final Player player = context.getPlayer();
        // The MALP stands in the block beside the face clicked, centred on it. Clicking the top of
        // (3, 64, 7) puts it at (3.5, 65, 7.5).
        final BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        // Faces the way the player looks; with no player it faces yaw 0.
        malp.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, player == null ? 0.0F : player.getYRot(), 0.0F);
        final UUID owner = stack.get(SGDataComponents.MALP_OWNER);
        // A packed owner wins. An unowned MALP goes to whoever puts it down, and with no player it
        // stays unowned.
        malp.setOwner(owner != null ? owner : player == null ? null : player.getUUID());
        malp.setConsole(stack.get(SGDataComponents.MALP_CONSOLE));
        malp.setOptions(stack.getOrDefault(SGDataComponents.MALP_OPTIONS, MalpOptions.DEFAULTS));
        // Copied so the MALP's battery is its own, not the stack's component value.
        malp.setBattery(stack.getOrDefault(SGDataComponents.BATTERY, ItemStack.EMPTY).copy());
        final Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null) {
            malp.rename(name);
        }
        level.addFreshEntity(malp);
        // The stack shrinks only once the MALP is in the world; a failed create above keeps it.
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
