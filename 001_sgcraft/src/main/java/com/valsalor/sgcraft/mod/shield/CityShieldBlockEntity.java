package com.valsalor.sgcraft.mod.shield;

import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.energy.EnergyBridge;
import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.valsalor.sgcraft.mod.energy.GeStore;
import com.valsalor.sgcraft.mod.zpm.ZpmItem;
import com.valsalor.sgcraft.mod.zpm.Zpms;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// A city shield generator: a box-shaped shield around it, [#size] blocks from its middle to each wall. Raised, it
/// draws energy every tick, more the larger its walls ([#drainPerTick]), from its ZPM and the energy sources beside
/// it; it falls when the energy runs out. While up it stops blasts crossing its walls and pushes back whatever comes
/// at them from outside.
public final class CityShieldBlockEntity extends BlockEntity {

    public static final int MIN_SIZE = 2;
    public static final int MAX_SIZE = 64;
    static final int DEFAULT_SIZE = 16;
    /// What a raised shield draws each tick: a base, and a part for each square block of its walls.
    static final double BASE_DRAIN = 2.0;
    /**
     * Default size 16: each wall spans 31 blocks, so the drain is 2 + 0.001 × 2 × (3 × 31 × 31) =
     * 7.766 per tick. Size 2 draws 2.054 per tick; size 64 draws 98.774.
     */
    static final double DRAIN_PER_WALL_BLOCK = 0.001;
    /// How far outside its walls the shield looks for things to push back, and how fast it sends them off.
    static final double REACH = 2.0;
    static final double PUSH = 0.4;

    /// The raised shields of every loaded world, for the blasts they stop.
    private static final Set<CityShieldBlockEntity> RAISED = ConcurrentHashMap.newKeySet();

    private final SimpleContainer zpms;
    private int sizeX = DEFAULT_SIZE;
    private int sizeY = DEFAULT_SIZE;
    private int sizeZ = DEFAULT_SIZE;
    private boolean active;
    /// Energy drawn from whole-unit sources and not yet used.
    private double credit;

    public CityShieldBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.CITY_SHIELD, pos, state);
        // One slot holding a single ZPM. setChanged is forwarded so that a change in the slot also
        // marks the block entity for saving.
        this.zpms = new SimpleContainer(1) {
            @Override
            public boolean stillValid(final Player player) {
                return Container.stillValidBlockEntity(CityShieldBlockEntity.this, player);
            }

            @Override
            public boolean canPlaceItem(final int slot, final ItemStack stack) {
                return ZpmItem.is(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }

            @Override
            public void setChanged() {
                super.setChanged();
                CityShieldBlockEntity.this.setChanged();
            }
        };
    }

    /// Draws the raised shield's energy for the tick, lowering it when there isn't enough, and pushes back what
    /// comes at its walls.
    public static void serverTick(final ServerLevel level, final BlockPos pos, final CityShieldBlockEntity shield) {
        // A lowered shield draws nothing, pushes nothing and is not put back into RAISED.
        if (!shield.active) {
            return;
        }
        // Re-added every tick because loadAdditional restores only the active flag, not the set
        // membership.
        RAISED.add(shield);
        // When the draw falls short, the shield drops that same tick and pushes nothing back.
        if (!shield.draw(drainPerTick(shield.sizeX, shield.sizeY, shield.sizeZ))) {
            shield.lower();
            return;
        }
        shield.pushBack(level);
    }

    /// What a shield reaching `x`, `y` and `z` blocks from its middle to its walls draws each tick.
    static double drainPerTick(final int x, final int y, final int z) {
        // A wall spans 2 × size - 1 blocks, matching box(). The sum is the area of all six faces:
        // 2 × (wh + hd + wd).
        final double wide = 2.0 * x - 1.0;
        final double high = 2.0 * y - 1.0;
        final double deep = 2.0 * z - 1.0;
        return BASE_DRAIN + DRAIN_PER_WALL_BLOCK * 2.0 * (wide * high + high * deep + wide * deep);
    }

    /// Whether a raised shield in the world stands between the two points: one inside its walls, the other outside.
    public static boolean sheltered(final Level level, final Vec3 from, final Vec3 to) {
        // Stale entries are skipped: shields from other worlds, shields lowered, and shields
        // removed. True only when exactly one of the two points lies inside.
        for (final CityShieldBlockEntity shield : RAISED) {
            if (shield.active && shield.level == level && !shield.isRemoved() && shield.inside(from) != shield.inside(to)) {
                return true;
            }
        }
        return false;
    }

    /// Raises the shield when there is energy for it; whether it is up.
    public boolean raise() {
        if (this.active) {
            return true;
        }
        // Raising only checks that one tick's drain is available. The first real draw happens in
        // serverTick.
        if (this.available() < drainPerTick(this.sizeX, this.sizeY, this.sizeZ)) {
            return false;
        }
        this.active = true;
        // Added at once, so blasts are stopped before the shield's next tick.
        RAISED.add(this);
        this.setChanged();
        return true;
    }

    public void lower() {
        this.active = false;
        RAISED.remove(this);
        this.setChanged();
    }

    public boolean active() {
        return this.active;
    }

    /// Sets how far the walls stand from the shield's middle, each between [#MIN_SIZE] and [#MAX_SIZE].
    public void resize(final int x, final int y, final int z) {
        // Clamped, so growing past 64 or shrinking below 2 leaves that axis unchanged.
        this.sizeX = Math.clamp(x, MIN_SIZE, MAX_SIZE);
        this.sizeY = Math.clamp(y, MIN_SIZE, MAX_SIZE);
        this.sizeZ = Math.clamp(z, MIN_SIZE, MAX_SIZE);
        this.setChanged();
    }

    public int sizeX() {
        return this.sizeX;
    }

    public int sizeY() {
        return this.sizeY;
    }

    public int sizeZ() {
        return this.sizeZ;
    }

    /// The space within the walls.
    public AABB box() {
        // Walls sit size - 0.5 from the block's centre. A generator at x = 0 with size 16 gives x
        // from -15 to 16, covering blocks -15 to 15, which is 31 blocks.
        final Vec3 middle = Vec3.atCenterOf(this.getBlockPos());
        return new AABB(middle.x - this.sizeX + 0.5, middle.y - this.sizeY + 0.5, middle.z - this.sizeZ + 0.5,
                        middle.x + this.sizeX - 0.5, middle.y + this.sizeY - 0.5, middle.z + this.sizeZ - 0.5);
    }

    /// Whether the point lies within the walls.
    public boolean inside(final Vec3 point) {
        return this.box().contains(point);
    }

    public Container zpms() {
        return this.zpms;
    }

    /// The energy the shield could draw now: what it has in hand, its ZPM's and its neighbours'.
    public double available() {
        double total = this.credit + Zpms.energy(Zpms.charged(this.zpms));
        for (final EnergySource source : this.sources()) {
            // A source reporting a negative amount adds nothing, rather than lowering the total.
            total += Math.max(0L, source.available());
        }
        return total;
    }

    /// Draws `amount`: from what is in hand, then the ZPM, then the neighbours; nothing when they fall short.
    private boolean draw(final double amount) {
        if (this.available() < amount) {
            return false;
        }
        // The ZPM is tapped only for the part that credit does not already cover.
        if (this.credit < amount) {
            final List<ItemStack> charged = Zpms.charged(this.zpms);
            final double fromZpm = Math.min(amount - this.credit, Zpms.energy(charged));
            if (fromZpm > 0.0) {
                Zpms.drain(charged, fromZpm);
                this.zpms.setChanged();
                this.credit += fromZpm;
            }
        }
        for (final EnergySource source : this.sources()) {
            if (this.credit >= amount) {
                break;
            }
            // Sources give whole units, so the shortfall is rounded up and capped at
            // Integer.MAX_VALUE. A need of 7.766 with no credit asks for 8, and 0.234 stays in
            // credit.
            this.credit += source.draw((int) Math.min(Integer.MAX_VALUE, Math.ceil(amount - this.credit)), false);
        }
        // A source may give less than it reported as available. Whatever was drawn stays in credit
        // for later ticks.
        if (this.credit < amount) {
            return false;
        }
        this.credit -= amount;
        return true;
    }

    /// The energy sources beside the generator: blocks that are sources themselves, blocks that give energy to the
    /// devices beside them, and blocks the registered bridges reach.
    private List<EnergySource> sources() {
        final List<EnergySource> found = new ArrayList<>();
        // Off the server there are no sources, so the shield draws only on credit and its ZPM.
        if (!(this.level instanceof final ServerLevel level)) {
            return found;
        }
        final List<EnergyBridge> bridges = level.registryAccess().lookupOrThrow(SGCraftRegistries.ENERGY_BRIDGE).stream().toList();
        for (final Direction side : Direction.values()) {
            final BlockPos at = this.getBlockPos().relative(side);
            final BlockEntity neighbour = level.getBlockEntity(at);
            // A neighbour that is itself a source wins over a GeStore. The bridges are asked only
            // for other neighbours, each for the face pointing back at the generator, and every
            // bridge may add its own source.
            if (neighbour instanceof final EnergySource source) {
                found.add(source);
            } else if (neighbour instanceof final GeStore store) {
                found.add(new EnergySource() {
                    @Override
                    public long available() {
                        // Rounded down, so a fraction of a unit is never promised.
                        return (long) Math.floor(store.givable());
                    }

                    @Override
                    public int draw(final int amount, final boolean simulate) {
                        return simulate ? (int) Math.min(amount, this.available()) : (int) Math.round(store.give(amount));
                    }
                });
            } else {
                for (final EnergyBridge bridge : bridges) {
                    bridge.sourceAt(level, at, side.getOpposite()).ifPresent(found::add);
                }
            }
        }
        return found;
    }

    /// Sends back out whatever, from outside, has come into the walls.
    private void pushBack(final ServerLevel level) {
        final AABB box = this.box();
        // Entities up to REACH beyond the walls are looked at. Passengers are skipped. An entity
        // is pushed only when its body crosses a wall while its centre is still outside, so
        // anything whose centre is inside stays.
        for (final Entity entity : level.getEntitiesOfClass(Entity.class, box.inflate(REACH))) {
            final AABB body = entity.getBoundingBox();
            if (entity.isPassenger() || box.contains(body.getCenter()) || !body.intersects(box)) {
                continue;
            }
            pushOut(entity, box, body);
        }
    }

    /// Moves the entity out through the wall its middle is beyond, and sends it off away from the wall.
    private static void pushOut(final Entity entity, final AABB box, final AABB body) {
        final Vec3 middle = body.getCenter();
        // Distance of the centre beyond each face, ordered minX, maxX, minY, maxY, minZ, maxZ to
        // match the switch below. The largest picks the wall, and ties go to the earlier face.
        final double[] beyond = {box.minX - middle.x, middle.x - box.maxX, box.minY - middle.y, middle.y - box.maxY,
                                 box.minZ - middle.z, middle.z - box.maxZ};
        int wall = 0;
        for (int i = 1; i < beyond.length; i++) {
            if (beyond[i] > beyond[wall]) {
                wall = i;
            }
        }
        // Puts the body 0.01 clear of the wall so it no longer intersects the box.
        final double gap = 0.01;
        final Vec3 motion = entity.getDeltaMovement();
        final double halfWidth = (body.maxX - body.minX) / 2.0;
        final double halfDepth = (body.maxZ - body.minZ) / 2.0;
        switch (wall) {
            case 0 -> moveTo(entity, box.minX - halfWidth - gap, entity.getY(), entity.getZ(), new Vec3(-PUSH, motion.y, motion.z));
            case 1 -> moveTo(entity, box.maxX + halfWidth + gap, entity.getY(), entity.getZ(), new Vec3(PUSH, motion.y, motion.z));
            // An entity's Y is its feet, so going below subtracts its full height while going
            // above needs none. X and Z are its centre, hence the half widths.
            case 2 -> moveTo(entity, entity.getX(), box.minY - (body.maxY - body.minY) - gap, entity.getZ(), new Vec3(motion.x, -PUSH, motion.z));
            case 3 -> moveTo(entity, entity.getX(), box.maxY + gap, entity.getZ(), new Vec3(motion.x, PUSH, motion.z));
            case 4 -> moveTo(entity, entity.getX(), entity.getY(), box.minZ - halfDepth - gap, new Vec3(motion.x, motion.y, -PUSH));
            default -> moveTo(entity, entity.getX(), entity.getY(), box.maxZ + halfDepth + gap, new Vec3(motion.x, motion.y, PUSH));
        }
    }

    private static void moveTo(final Entity entity, final double x, final double y, final double z, final Vec3 motion) {
        entity.teleportTo(x, y, z);
        // Only the axis through the wall is set to PUSH; the other two keep their motion.
        // hurtMarked makes the server send the new motion to the client.
        entity.setDeltaMovement(motion);
        entity.hurtMarked = true;
    }

    /// Opens the generator's screen: its ZPM slot, whether the shield is up, and its size.
    public void open(final ServerPlayer player) {
        // Index 0 holds active as 1 or 0, and indexes 1 to 3 hold the x, y and z sizes. set is
        // ignored because the server holds the values. The count of 4 must match the client's
        // SimpleContainerData(4).
        final ContainerData data = new ContainerData() {
            @Override
            public int get(final int index) {
                return switch (index) {
                    case 0 -> CityShieldBlockEntity.this.active ? 1 : 0;
                    case 1 -> CityShieldBlockEntity.this.sizeX;
                    case 2 -> CityShieldBlockEntity.this.sizeY;
                    default -> CityShieldBlockEntity.this.sizeZ;
                };
            }

            @Override
            public void set(final int index, final int value) {
            }

            @Override
            public int getCount() {
                return 4;
            }
        };
        player.openMenu(new SimpleMenuProvider((id, inventory, viewer) -> new CityShieldMenu(id, inventory, this.zpms, data, this),
                                               this.getBlockState().getBlock().getName()));
    }

    /// Lowers the shield and drops its ZPM before the generator is removed.
    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        // Lowered first so the shield leaves RAISED before its ZPM is dropped.
        this.lower();
        if (this.level != null) {
            Containers.dropContents(this.level, pos, this.zpms);
        }
    }

    @Override
    public void setRemoved() {
        // Covers the entity going away without preRemoveSideEffects, for example when its chunk
        // unloads. The saved active flag brings it back on its next tick.
        RAISED.remove(this);
        super.setRemoved();
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        this.active = input.read("active", Codec.BOOL).orElse(false);
        this.sizeX = input.read("size_x", Codec.INT).orElse(DEFAULT_SIZE);
        this.sizeY = input.read("size_y", Codec.INT).orElse(DEFAULT_SIZE);
        this.sizeZ = input.read("size_z", Codec.INT).orElse(DEFAULT_SIZE);
        this.credit = input.read("credit", Codec.DOUBLE).orElse(0.0);
        // A list sized to the container's single slot, so only slot 0 is read back.
        final NonNullList<ItemStack> items = NonNullList.withSize(this.zpms.getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        this.zpms.setItem(0, items.get(0));
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        output.store("active", Codec.BOOL, this.active);
        output.store("size_x", Codec.INT, this.sizeX);
        output.store("size_y", Codec.INT, this.sizeY);
        output.store("size_z", Codec.INT, this.sizeZ);
        output.store("credit", Codec.DOUBLE, this.credit);
        // A one-element list holding the ZPM slot.
        ContainerHelper.saveAllItems(output, NonNullList.of(ItemStack.EMPTY, this.zpms.getItem(0)));
    }
}
