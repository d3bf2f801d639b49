package com.valsalor.sgcraft.mod.obelisk;

import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// An obelisk's lower half: its owner, the obelisk it is linked to, and the players its beam is carrying there.
/// A beam takes [#BEAM_TICKS] ticks; the traveller lands two blocks in front of the linked obelisk.
public final class AsgardObeliskBlockEntity extends BlockEntity {

    /// How long a beam takes to carry a traveller, in ticks.
    static final int BEAM_TICKS = 40;
    /// How far in front of an obelisk, in blocks, travellers land and stand to be beamed.
    static final int FRONT = 2;

    /// The players being beamed away, with the ticks left until they go.
    private final Map<UUID, Integer> beams = new ConcurrentHashMap<>();
    private @Nullable UUID owner;
    private String ownerName = "";
    private @Nullable GlobalPos link;

    public AsgardObeliskBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.ASGARD_OBELISK, pos, state);
    }

    /// Carries each beam one tick on, sending its traveller to the linked obelisk when its time is up.
    public void serverTick(final ServerLevel level) {
        // Iterates a snapshot, so the puts and removes below, and beams started during the loop,
        // don't disturb it.
        for (final Map.Entry<UUID, Integer> beam : Map.copyOf(this.beams).entrySet()) {
            // With `BEAM_TICKS` 40, ticks 1 to 39 count 40 down to 1 and tick 40 sends the player.
            if (beam.getValue() > 1) {
                this.beams.put(beam.getKey(), beam.getValue() - 1);
                continue;
            }
            // The beam ends whether or not the player is still online; a player who has left loses
            // it.
            this.beams.remove(beam.getKey());
            final ServerPlayer player = level.getServer().getPlayerList().getPlayer(beam.getKey());
            if (player != null && !player.isRemoved()) {
                this.arrive(level, player);
            }
        }
    }

    /// Lands the player in front of the linked obelisk, facing away from it; nothing happens when the link is gone.
    private void arrive(final ServerLevel level, final ServerPlayer player) {
        // When there is no link, or its world isn't loaded, the beam ends with no teleport.
        final ServerLevel there = this.link == null ? null : level.getServer().getLevel(this.link.dimension());
        // When the linked block is no longer an obelisk, the traveller also stays where they are.
        if (there == null || !(there.getBlockEntity(this.link.pos()) instanceof final AsgardObeliskBlockEntity target)) {
            return;
        }
        final Direction facing = target.facing();
        final Vec3 landing = Vec3.atBottomCenterOf(target.front());
        // `Set.of()` makes every coordinate and angle absolute; pitch 0 leaves the traveller
        // looking level.
        player.teleportTo(there, landing.x, landing.y, landing.z, Set.of(), yaw(facing), 0.0F, false);
    }

    /// The yaw of one looking the way the obelisk faces: south is 0, west a quarter turn on.
    private static float yaw(final Direction facing) {
        // `FACING` is horizontal, so the default can only be south.
        return switch (facing) {
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    /// Where travellers stand: [#FRONT] blocks out from the face of the obelisk.
    public BlockPos front() {
        // Facing north from (0, 64, 0) this gives (0, 64, -2).
        return this.getBlockPos().relative(this.facing(), FRONT);
    }

    public Direction facing() {
        return this.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
    }

    /// The obelisk's kind, as its block says; obelisks link with their own kind only.
    public String kind() {
        return this.getBlockState().getBlock() instanceof final AsgardObeliskBlock block ? block.kind() : "";
    }

    /// Starts beaming the player to the linked obelisk.
    void beam(final ServerPlayer player) {
        // Beaming a player already being beamed restarts the full `BEAM_TICKS`.
        this.beams.put(player.getUUID(), BEAM_TICKS);
    }

    public boolean beaming(final ServerPlayer player) {
        return this.beams.containsKey(player.getUUID());
    }

    public Optional<GlobalPos> link() {
        return Optional.ofNullable(this.link);
    }

    void setLink(final @Nullable GlobalPos link) {
        // `setChanged` marks the link for saving; the block update sends clients the new update
        // tag. Before the entity is in a level, only the field changes.
        this.link = link;
        this.setChanged();
        if (this.level != null) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /// Players are sent the link, which the runes glow for.
    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // Clients get only the link; owner and owner name stay on the server.
        final TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        if (this.link != null) {
            output.store("link", GlobalPos.CODEC, this.link);
        }
        return output.buildResult();
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public Optional<UUID> owner() {
        return Optional.ofNullable(this.owner);
    }

    public String ownerName() {
        return this.ownerName;
    }

    public void setOwner(final UUID owner, final String name) {
        this.owner = owner;
        this.ownerName = name;
        this.setChanged();
    }

    /// Whether the player may link the obelisk: anyone when unowned, else the owner or an admin.
    public boolean mayConfigure(final Player player) {
        return SGPermissions.mayManage(this.owner, player);
    }

    /// Unlinks the linked obelisk, if it still points here, before this one is removed.
    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        // On the client `getServer()` is null and nothing is unlinked.
        if (this.link != null && this.level != null && this.level.getServer() != null) {
            final ServerLevel there = this.level.getServer().getLevel(this.link.dimension());
            // The other obelisk is unlinked only while it still points back here; one linked
            // elsewhere keeps its link.
            if (there != null && there.getBlockEntity(this.link.pos()) instanceof final AsgardObeliskBlockEntity other
                    && other.link().equals(Optional.of(GlobalPos.of(this.level.dimension(), pos)))) {
                other.setLink(null);
            }
        }
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // A missing owner reads as unowned and a missing name as "".
        this.owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        this.ownerName = input.read("owner_name", Codec.STRING).orElse("");
        this.link = input.read("link", GlobalPos.CODEC).orElse(null);
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        // The owner is written only when set; the name is always written.
        if (this.owner != null) {
            output.store("owner", UUIDUtil.CODEC, this.owner);
        }
        output.store("owner_name", Codec.STRING, this.ownerName);
        if (this.link != null) {
            output.store("link", GlobalPos.CODEC, this.link);
        }
    }
}
