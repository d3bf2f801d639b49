// Stand-in for Minecraft's BlockEntity (not the real game): only the members the project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/** What a block keeps where it stands: its type, level, position and state. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected @Nullable Level level;
    private BlockState blockState;
    private boolean remove;

    public BlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        // No check that the type fits the state, unlike the game's constructor, which throws then.
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return this.type;
    }

    public BlockPos getBlockPos() {
        return this.worldPosition;
    }

    public BlockState getBlockState() {
        return this.blockState;
    }

    /** The level keeps the state up to date as the block changes. */
    public void setBlockState(final BlockState state) {
        this.blockState = state;
    }

    public @Nullable Level getLevel() {
        return this.level;
    }

    public void setLevel(final Level level) {
        this.level = level;
    }

    /** Marks the block entity as needing a save; nothing is saved here. */
    public void setChanged() {
    }

    public boolean isRemoved() {
        return this.remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    protected void loadAdditional(final ValueInput input) {
    }

    protected void saveAdditional(final ValueOutput output) {
    }

    /** Runs before the block's removal takes the block entity away. */
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
    }

    /** What the block entity sends players of itself; nothing unless it says otherwise. */
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** Reads what the block entity saved, as when its chunk loads. */
    public final void loadWithComponents(final ValueInput input) {
        // Only loadAdditional runs in this stub; the game's also reads the data components.
        this.loadAdditional(input);
    }

    /** Writes what the block entity saves, without its id or place. */
    public final void saveWithoutMetadata(final ValueOutput output) {
        this.saveAdditional(output);
    }

    /** What the block entity saves of its own, as a tag: here each value as the JSON its codec writes. */
    public CompoundTag saveCustomOnly(final HolderLookup.Provider registries) {
        final CompoundTag tag = new CompoundTag();
        this.saveAdditional(new ValueOutput() {
            @Override
            public <T> void store(final String key, final Codec<T> codec, final T value) {
                codec.encodeStart(JsonOps.INSTANCE, value).result().ifPresent(json -> tag.putString(key, json.toString()));
            }
        });
        return tag;
    }

    /** The packet that tells watching clients of the block entity; none unless it says otherwise. */
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }
}
