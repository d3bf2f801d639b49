package com.valsalor.sgcraft.mod.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// The seat of a chair block: an entity without a look of its own that a player rides while sitting in the chair,
/// facing the way the chair does. It goes on the tick after nobody sits on it, or once its chair is gone; getting up
/// puts the player on the floor beside the chair.
public class SeatEntity extends Entity {

    /// How high above the chair block's bottom the sitter sits.
    private static final double HEIGHT = 0.5;

    /**
     * Stays ZERO until sit sets it or a save is read.
     */
    private BlockPos chair = BlockPos.ZERO;

    public SeatEntity(final EntityType<? extends SeatEntity> type, final Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /// Seats the player in the chair at `chair`, which faces `facing`: on its seat, made if there is none yet.
    /// Whether the player sits there; not when someone else does.
    public static boolean sit(final ServerLevel level, final BlockPos chair, final Direction facing, final ServerPlayer player) {
        // Looks only inside the chair's own block and only at seats bound to this chair, so a seat
        // of a neighbouring chair is never reused.
        final List<SeatEntity> seats = level.getEntitiesOfClass(SeatEntity.class, new AABB(chair),
                                                                seat -> seat.chair.equals(chair));
        final SeatEntity seat;
        if (seats.isEmpty()) {
            seat = new SeatEntity(SGEntityTypes.SEAT, level);
            // Kept immutable because it is compared with equals later and the caller's position
            // may change.
            seat.chair = chair.immutable();
            final Vec3 at = Vec3.atBottomCenterOf(chair).add(0.0, HEIGHT, 0.0);
            // Placed and turned before it is added, so it enters the level already facing the
            // chair's way.
            seat.snapTo(at.x, at.y, at.z, facing.toYRot(), 0.0F);
            level.addFreshEntity(seat);
        } else {
            seat = seats.getFirst();
        }
        if (seat.hasPassenger(player)) {
            return true;
        }
        // Refuses when someone else sits here or riding is refused; a seat made just now is then
        // discarded on its next tick.
        if (!seat.getPassengers().isEmpty() || !player.startRiding(seat)) {
            return false;
        }
        // Turns the sitter the way the chair faces.
        player.setYRot(seat.getYRot());
        return true;
    }

    /// Where the chair it belongs to stands.
    public BlockPos chair() {
        return this.chair;
    }

    @Override
    public void tick() {
        super.tick();
        // Server only. A seat with no sitter, or whose chair block is now air, is removed.
        if (!this.level().isClientSide() && (this.getPassengers().isEmpty() || this.level().getBlockState(this.chair).isAir())) {
            this.discard();
        }
    }

    /// On the floor beside the chair: the first side, starting with the chair's back, with room to stand and ground
    /// to stand on; else where the sitter stands up from.
    @Override
    public Vec3 getDismountLocationForPassenger(final LivingEntity passenger) {
        final Direction back = Direction.fromYRot(this.getYRot()).getOpposite();
        // Tried in order: behind the chair, to either side, then in front.
        for (final Direction side : List.of(back, back.getClockWise(), back.getCounterClockWise(), back.getOpposite())) {
            final BlockPos at = this.chair.relative(side);
            // A box 0.6 wide and 1.8 high, centred in the block: room for a standing player.
            final AABB standing = new AABB(at.getX() + 0.2, at.getY(), at.getZ() + 0.2,
                                           at.getX() + 0.8, at.getY() + 1.8, at.getZ() + 0.8);
            if (this.level().noBlockCollision(passenger, standing)
                    && !this.level().noBlockCollision(passenger, new AABB(at.below()))) {
                return Vec3.atBottomCenterOf(at);
            }
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    /// A seat keeps nothing in sync with clients beyond where it is and who sits on it.
    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
    }

    @Override
    protected boolean canAddPassenger(final Entity passenger) {
        // One sitter at most.
        return this.getPassengers().isEmpty();
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        // Damage never removes it; only its own tick does.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        // A save without a chair binds the seat to the block it stands in.
        this.chair = input.read("chair", BlockPos.CODEC).orElse(this.blockPosition());
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        output.store("chair", BlockPos.CODEC, this.chair);
    }
}
