package com.valsalor.sgcraft.mod.entity;

import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.gate.SGStargate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// A plate of a shut iris: a thin solid slab across part of a gate's opening, which nothing passes and nothing
/// harms. It stands only while its gate's iris is shut; plates aren't saved, the gate putting them up again.
public class IrisPlateEntity extends Entity {

    /// How thick a plate is, across the gate's opening.
    private static final double THICKNESS = 0.1;
    private static final EntityDataAccessor<Direction> FRONT = SynchedEntityData.defineId(IrisPlateEntity.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<Direction> TOP = SynchedEntityData.defineId(IrisPlateEntity.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(IrisPlateEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.defineId(IrisPlateEntity.class, EntityDataSerializers.FLOAT);

    private Direction front = Direction.NORTH;
    private Direction top = Direction.UP;
    private double width = 1.0;
    private double height = 1.0;
    private BlockPos base = BlockPos.ZERO;

    public IrisPlateEntity(final EntityType<? extends IrisPlateEntity> type, final Level level) {
        super(type, level);
    }

    /// A plate centred on `center`, in the plane facing `front`, `width` across and `height` along `top`, for the
    /// gate whose base stands at `base`.
    public static IrisPlateEntity create(final ServerLevel level, final Vec3 center, final Direction front, final Direction top,
                                         final double width, final double height, final BlockPos base) {
        final IrisPlateEntity plate = new IrisPlateEntity(SGEntityTypes.IRIS_PLATE, level);
        plate.front = front;
        plate.top = top;
        plate.width = width;
        plate.height = height;
        plate.base = base.immutable();
        plate.getEntityData().set(FRONT, front);
        plate.getEntityData().set(TOP, top);
        plate.getEntityData().set(WIDTH, (float) width);
        plate.getEntityData().set(HEIGHT, (float) height);
        plate.setPos(center.x, center.y, center.z);
        return plate;
    }

    /// The base of the gate it stands in.
    public BlockPos base() {
        return this.base;
    }

    /// A slab of the plate's width, height and thickness around its position.
    @Override
    protected AABB makeBoundingBox(final Vec3 position) {
        // The game places an entity while making it, before its fields are set.
        if (this.front == null) {
            return super.makeBoundingBox(position);
        }
        final Vec3 half = extent(this.front, THICKNESS / 2.0).add(extent(this.top, this.height / 2.0))
                .add(extent(crossed(this.top, this.front), this.width / 2.0));
        return new AABB(position.subtract(half), position.add(half));
    }

    private static Vec3 extent(final Direction direction, final double length) {
        return new Vec3(Math.abs(direction.getStepX()) * length, Math.abs(direction.getStepY()) * length,
                        Math.abs(direction.getStepZ()) * length);
    }

    private static Direction crossed(final Direction a, final Direction b) {
        return Direction.fromDelta(a.getStepY() * b.getStepZ() - a.getStepZ() * b.getStepY(),
                                   a.getStepZ() * b.getStepX() - a.getStepX() * b.getStepZ(),
                                   a.getStepX() * b.getStepY() - a.getStepY() * b.getStepX());
    }

    /// Solid: other things collide with it as with a block.
    @Override
    public boolean canBeCollidedWith(final @Nullable Entity other) {
        return true;
    }

    /// Nothing harms a plate.
    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        return false;
    }

    /// Goes once its gate is gone or its iris no longer shut.
    @Override
    public void tick() {
        super.tick();
        if (this.level() instanceof ServerLevel level && !SGServer.current()
                .flatMap(server -> server.stargates().partAt(GlobalPos.of(level.dimension(), this.base)))
                .map(SGStargate::irisShut).orElse(false)) {
            this.discard();
        }
    }

    /// A plate keeps its facing and size in step with clients, whose players collide with it too.
    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(FRONT, Direction.NORTH);
        builder.define(TOP, Direction.UP);
        builder.define(WIDTH, 1.0F);
        builder.define(HEIGHT, 1.0F);
    }

    /// A client's plate takes the facing and size the server's has, and stands as large.
    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (this.level().isClientSide()) {
            this.front = this.getEntityData().get(FRONT);
            this.top = this.getEntityData().get(TOP);
            this.width = this.getEntityData().get(WIDTH);
            this.height = this.getEntityData().get(HEIGHT);
            this.setPos(this.getX(), this.getY(), this.getZ());
        }
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        this.base = input.read("base", BlockPos.CODEC).orElse(this.base);
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        output.store("base", BlockPos.CODEC, this.base);
    }
}
