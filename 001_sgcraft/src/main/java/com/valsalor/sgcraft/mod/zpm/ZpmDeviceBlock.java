/*
 * Models a ZPM device of one fixed tier as a block whose ZPMS state shows how many ZPMs it holds.
 * Its block entity, created for each placed device, gets the placing player as owner and opens the
 * device's screen. The showing method keeps the shown count within the tier's slots. Use is
 * handled only on the server, where sneaking routes to ZpmLinks instead of the screen.
 */
package com.valsalor.sgcraft.mod.zpm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/// A ZPM device of one tier, showing how many ZPMs it holds. Using it opens its screen; using it sneaking starts or
/// ends a link to a gate (see [ZpmLinks]). The one who places it owns it.
public final class ZpmDeviceBlock extends Block implements EntityBlock {

    /**
     * The tier is saved by its enum constant's name, next to the usual block properties.
     */
    public static final MapCodec<ZpmDeviceBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(), Codec.STRING.xmap(ZpmDevice::valueOf, ZpmDevice::name).fieldOf("device").forGetter(ZpmDeviceBlock::device)
    ).apply(instance, ZpmDeviceBlock::new));

    /// How many ZPMs the device holds.
    public static final IntegerProperty ZPMS = IntegerProperty.create("zpms", 0, 3);

    /**
     * The tier never changes for a block, so a console and a hub are separate blocks sharing this
     * class.
     */
    private final ZpmDevice device;

    public ZpmDeviceBlock(final Properties properties, final ZpmDevice device) {
        super(properties);
        this.device = device;
    }

    @Override
    public MapCodec<ZpmDeviceBlock> codec() {
        return CODEC;
    }

    public ZpmDevice device() {
        return this.device;
    }

    /// The state showing `held` ZPMs; the same state when it already does.
    public BlockState showing(final BlockState state, final int held) {
        // The count is clamped to the tier's slots. For example, a console (1 slot) asked to show
        // 3 shows 1, and -2 shows 0. The property's range of 0 to 3 covers the hub's largest
        // count.
        final int shown = Math.clamp(held, 0, this.device.slots());
        // A state without ZPMS is returned as it is, since setValue would throw for a property the
        // state lacks.
        return !state.hasProperty(ZPMS) || state.getValue(ZPMS) == shown ? state : state.setValue(ZPMS, shown);
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // ZPMS has to be declared here, or no state of this block would have it and showing would
        // never change anything.
        builder.add(ZPMS);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new ZpmDeviceBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final @Nullable LivingEntity placer,
                            final ItemStack stack) {
        // The owner is set only after the default placement handling. A placer that isn't a
        // player, or a missing block entity, leaves the device without an owner.
        super.setPlacedBy(level, pos, state, placer, stack);
        if (placer instanceof final Player player && level.getBlockEntity(pos) instanceof final ZpmDeviceBlockEntity device) {
            device.setOwner(player.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // The client gets SUCCESS without acting, and nothing happens if the block entity is
        // missing.
        if (player instanceof final ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof final ZpmDeviceBlockEntity device) {
            if (player.isShiftKeyDown()) {
                ZpmLinks.sneakUse(serverPlayer, pos);
            } else {
                device.open(serverPlayer);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
