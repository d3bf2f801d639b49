// Stand-in for Minecraft's ClientboundBlockEntityDataPacket (not the real game): only the members the project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity's update tag, sent to the clients watching it. */
public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet<ClientGamePacketListener> {

    /** The packet of the block entity's update tag, read with its level's registries. */
    public static ClientboundBlockEntityDataPacket create(final BlockEntity blockEntity) {
        // Off a server world the tag is empty, unlike Minecraft.
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getLevel() instanceof ServerLevel level
                ? blockEntity.getUpdateTag(level.registryAccess()) : new CompoundTag());
    }
}
