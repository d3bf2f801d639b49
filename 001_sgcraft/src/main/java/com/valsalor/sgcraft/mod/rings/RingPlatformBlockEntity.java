package com.valsalor.sgcraft.mod.rings;

import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.valsalor.sgcraft.mod.energy.FeSink;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// A ring platform: the rings stacked in it, the platform it is linked to, the naquadah it burns and the energy it
/// holds (also taken from cables as FE). A trip runs in two halves of [#HALF] ticks: the sending platform's rings
/// first, then the receiving platform's; what stands in the two sets of rings changes places as the receiver's half
/// starts. Players inside are held in place, unharmed, from the moment the rings close on them until the trip ends.
public final class RingPlatformBlockEntity extends BlockEntity implements FeSink {

    /// How long each platform's half of a trip runs, in ticks.
    public static final int HALF = 141;
    /// How many ticks before the sender's half ends the receiver's rings close on what stands in them.
    static final int RECEIVER_CLOSES = 40;
    /// How far, in blocks, a ceiling platform's rings drop looking for a floor.
    static final int MAX_DROP = 32;
    /// The height and the half width of the space the rings close around.
    static final double HEIGHT = 3.0;
    /**
     * The rings close around a box three blocks wide and up to three tall.
     */
    static final double RADIUS = 1.5;

    /// The naquadah burnt for energy, one piece at a time.
    private final SimpleContainer fuel;
    /**
     * Null while unowned.
     */
    private @Nullable UUID owner;
    private String ownerName = "";
    /**
     * A position in this platform's own level; the trip looks the partner up there.
     */
    private @Nullable BlockPos link;
    private double stored;
    // The trip under way: the other platform, when it began, how many ticks it has run, which half is this one's.
    private @Nullable BlockPos partner;
    /**
     * Game time the trip began, counted the same on both platforms.
     */
    private long began;
    /**
     * Ticks of the trip run so far, counted from its start on both platforms.
     */
    private int elapsed;
    private boolean sender;
    /**
     * Set once the trip's swap has happened, on both platforms, so the two sets of rings swap only
     * once.
     */
    private boolean swapped;

    public RingPlatformBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.RING_PLATFORM, pos, state);
        // Marking the block entity changed whenever the fuel changes gets the naquadah saved with
        // the platform. Only naquadah may be placed.
        this.fuel = new SimpleContainer(1) {
            @Override
            public boolean stillValid(final Player player) {
                return Container.stillValidBlockEntity(RingPlatformBlockEntity.this, player);
            }

            @Override
            public boolean canPlaceItem(final int slot, final ItemStack stack) {
                return stack.is(SGItems.NAQUADAH);
            }

            @Override
            public void setChanged() {
                super.setChanged();
                RingPlatformBlockEntity.this.setChanged();
            }
        };
    }

    /// Runs the trip under way one tick on: closes the rings on the players inside, swaps what stands in the two
    /// sets of rings as the receiver's half starts, and lets everything go once both halves are over.
    public static void serverTick(final ServerLevel level, final BlockPos pos, final BlockState state,
                                  final RingPlatformBlockEntity platform) {
        if (!platform.running()) {
            return;
        }
        // Counted before the checks, so the first tick after begin is tick 1. With HALF at 141,
        // the swap comes at tick 141 and the trip ends at 282.
        platform.elapsed++;
        // Whichever platform ticks first at HALF swaps both. The other finds swapped set and
        // doesn't swap back.
        if (platform.elapsed == HALF && !platform.swapped) {
            platform.swap(level);
        }
        // On the last tick holds are released, not kept.
        if (platform.elapsed >= 2 * HALF) {
            platform.finish();
        } else {
            platform.hold(level);
        }
    }

    /// Whether the platform hangs from a ceiling, its rings dropping to the floor below.
    public boolean ceiling() {
        // False when the block isn't a ring platform.
        return this.getBlockState().getBlock() instanceof RingPlatformBlock block && block.ceiling();
    }

    /// The height the rings stack from: just above a floor platform; for a ceiling platform, the first open block
    /// above the floor below it, or as far as the rings drop when there is none.
    public int findFloor() {
        final BlockPos pos = this.getBlockPos();
        if (!this.ceiling()) {
            return pos.getY() + 1;
        }
        // Search from just below the platform for a block whose underside isn't air. For example,
        // a ceiling platform at y 70 over stone at y 64 stacks from 65. Anything but air counts as
        // floor.
        int y = pos.getY() - 1;
        // Never looks below the world's bottom or more than MAX_DROP blocks down; with no level
        // the rings stack just below the platform.
        final int lowest = this.level == null ? y : Math.max(this.level.getMinY(), pos.getY() - MAX_DROP);
        for (; this.level != null && y > lowest; y--) {
            if (!this.level.getBlockState(new BlockPos(pos.getX(), y - 1, pos.getZ())).isAir()) {
                return y;
            }
        }
        return y;
    }

    /// The middle of the floor the rings stack on.
    public Vec3 floorCenter() {
        // The middle of the block in x and z, at the floor's height exactly.
        return new Vec3(this.getBlockPos().getX() + 0.5, this.findFloor(), this.getBlockPos().getZ() + 0.5);
    }

    /// The space the rings close around: what stands in it goes on a trip.
    public AABB volume() {
        final Vec3 floor = this.floorCenter();
        // A ceiling platform's space reaches from the floor up to the platform, at least one block
        // and at most HEIGHT. For example, a platform at 67 over a floor at 65 gives 2.
        final double height = this.ceiling() ? Math.max(1.0, Math.min(HEIGHT, this.getBlockPos().getY() - floor.y)) : HEIGHT;
        return new AABB(floor.x - RADIUS, floor.y, floor.z - RADIUS, floor.x + RADIUS, floor.y + height, floor.z + RADIUS);
    }

    /// The middle of the space the rings close around.
    public Vec3 center() {
        return this.volume().getCenter();
    }

    public Optional<BlockPos> linkPos() {
        return Optional.ofNullable(this.link);
    }

    void setLink(final @Nullable BlockPos link) {
        this.link = link;
        this.setChanged();
    }

    /// Whether a trip is under way, in either half.
    public boolean running() {
        // A trip runs while a partner is set; finish clears it.
        return this.partner != null;
    }

    /// The game time this platform's half of the trip starts: the sender's when the trip begins, the receiver's
    /// [#HALF] ticks later.
    public long startTime() {
        // For example, a trip begun at 1000 starts the receiver's half at 1141.
        return this.began + (this.sender ? 0L : HALF);
    }

    public ItemStack getItem(final int slot) {
        return this.fuel.getItem(slot);
    }

    public void setItem(final int slot, final ItemStack stack) {
        this.fuel.setItem(slot, stack);
        this.fuel.setChanged();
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

    /// Whether the player may link the platform: anyone when unowned, else the owner or an admin.
    public boolean mayConfigure(final Player player) {
        return SGPermissions.mayManage(this.owner, player);
    }

    @Override
    public double stored() {
        return this.stored;
    }

    @Override
    public void setStored(final double stored) {
        // Clamped to between zero and the current capacity.
        this.stored = Math.max(0.0, Math.min(this.maxStored(), stored));
        this.setChanged();
    }

    @Override
    public double maxStored() {
        // Read from the settings on every call, so a changed capacity applies at once.
        return RingSettings.current().capacity();
    }

    /// The platform's FE handler, made by the loader's adapter.
    public <H> H handler(final Function<? super FeSink, H> adapter) {
        return adapter.apply(this);
    }

    /// Pays `cost` from the energy held, burning naquadah, a piece at a time, while it falls short; all or nothing.
    boolean pay(final double cost) {
        final double perPiece = RingSettings.naquadahEnergy();
        // Burns a piece only while energy falls short. A piece worth nothing stops the burning.
        // Putting the shrunk stack back lets the container see the change.
        while (this.stored < cost && perPiece > 0.0 && this.fuel.getItem(0).is(SGItems.NAQUADAH)) {
            this.fuel.getItem(0).shrink(1);
            this.fuel.setItem(0, this.fuel.getItem(0));
            this.stored += perPiece;
            this.fuel.setChanged();
        }
        // Pieces burnt stay as energy even when the cost still can't be met; only the cost itself
        // is all or nothing. For example, 100 held, cost 1000, 400 a piece: three burn, 1300 held,
        // 300 left.
        if (this.stored < cost) {
            return false;
        }
        this.stored -= cost;
        this.setChanged();
        return true;
    }

    /// Starts this platform's part in a trip with `partner`, begun at game time `now`.
    void begin(final long now, final boolean sender, final BlockPos partner) {
        // elapsed and swapped are reset so a new trip repeats the swap. Players are sent the trip
        // so their rings start moving.
        this.partner = partner;
        this.began = now;
        this.sender = sender;
        this.elapsed = 0;
        this.swapped = false;
        this.changedForPlayers();
    }

    /// Closes the rings on the players inside, once they have closed: the sender's at once, the receiver's
    /// [#RECEIVER_CLOSES] ticks before its half; then keeps everyone held in place.
    void hold(final ServerLevel level) {
        final GlobalPos here = GlobalPos.of(level.dimension(), this.getBlockPos());
        // The receiver's rings close at tick 101 of the trip (141 minus 40). Players already held,
        // such as arrivals, keep their spot.
        if (this.sender || this.elapsed >= HALF - RECEIVER_CLOSES) {
            for (final ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, this.volume())) {
                if (!RingHolds.held(player)) {
                    RingHolds.hold(player, here, player.position());
                }
            }
        }
        // Runs on every tick of the trip, so players who arrived here stay held even before this
        // platform's rings close.
        RingHolds.keep(level, here);
    }

    /// Swaps what stands in this platform's rings with what stands in the partner's, marking the trip swapped on
    /// both; players arrive held where they land.
    private void swap(final ServerLevel level) {
        // Set before the partner is looked up, so a missing partner doesn't bring another try next
        // tick.
        this.swapped = true;
        if (this.partner == null || !(level.getBlockEntity(this.partner) instanceof final RingPlatformBlockEntity other)) {
            return;
        }
        // Marks the partner too, so it doesn't swap again when its own count reaches HALF.
        other.swapped = true;
        // Everything moves by the gap between the two floors, keeping its place within the rings.
        final Vec3 offset = other.floorCenter().subtract(this.floorCenter());
        // Both sets are gathered before anyone moves, so no one is sent and then caught in the
        // other set and sent back.
        final List<Entity> here = travellers(level, this.volume());
        final List<Entity> there = travellers(level, other.volume());
        final GlobalPos herePos = GlobalPos.of(level.dimension(), this.getBlockPos());
        final GlobalPos therePos = GlobalPos.of(level.dimension(), other.getBlockPos());
        here.forEach(entity -> move(entity, offset, therePos));
        there.forEach(entity -> move(entity, offset.scale(-1.0), herePos));
    }

    private static List<Entity> travellers(final ServerLevel level, final AABB volume) {
        // Passengers are left out of the list; only what they ride is moved.
        return level.getEntitiesOfClass(Entity.class, volume).stream().filter(entity -> !entity.isPassenger()).toList();
    }

    private static void move(final Entity entity, final Vec3 offset, final GlobalPos arrivedAt) {
        final Vec3 to = entity.position().add(offset);
        entity.teleportTo(to.x, to.y, to.z);
        if (entity instanceof final ServerPlayer player) {
            // Arriving players are held for the other platform in place of their old hold, so that
            // platform keeps and releases them.
            RingHolds.hold(player, arrivedAt, to);
        }
    }

    /// Ends this platform's part in the trip and lets go of the players it holds.
    private void finish() {
        // Clearing the partner stops the trip; each platform releases the holds kept under its own
        // position.
        this.partner = null;
        this.elapsed = 0;
        if (this.level != null) {
            RingHolds.release(GlobalPos.of(this.level.dimension(), this.getBlockPos()));
        }
        this.changedForPlayers();
    }

    private void changedForPlayers() {
        this.setChanged();
        if (this.level != null) {
            // UPDATE_CLIENTS sends players the update tag, which carries the trip's state.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /// Players are sent the trip under way, which the rings are drawn from.
    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // Only the trip goes to players: no energy, fuel, owner or link.
        final TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        if (this.partner != null) {
            output.store("partner", BlockPos.CODEC, this.partner);
        }
        // began and sender are always written; a tag without partner means no trip.
        output.store("began", Codec.LONG, this.began);
        output.store("sender", Codec.BOOL, this.sender);
        return output.buildResult();
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /// Opens the platform's screen: its naquadah slot, the energy held and what it holds at most.
    public void open(final ServerPlayer player) {
        final ContainerData data = new ContainerData() {
            @Override
            public int get(final int index) {
                // Floored to whole units, so 99.9 shows as 99. Any index other than 0 reads the
                // capacity.
                final double value = index == 0 ? RingPlatformBlockEntity.this.stored : RingPlatformBlockEntity.this.maxStored();
                return (int) Math.min(Integer.MAX_VALUE, Math.floor(value));
            }

            @Override
            public void set(final int index, final int value) {
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
        // The menu shares this platform's own fuel container, so a change in the slot reaches the
        // platform at once.
        player.openMenu(new SimpleMenuProvider((id, inventory, viewer) -> new RingPlatformMenu(id, inventory, this.fuel, data),
                                               this.getBlockState().getBlock().getName()));
    }

    /// Drops the naquadah, lets go of those held, and unlinks the partner, before the platform is removed.
    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        if (this.level != null) {
            // The naquadah drops and held players are let go before the block entity is removed.
            Containers.dropContents(this.level, pos, this.fuel);
            RingHolds.release(GlobalPos.of(this.level.dimension(), pos));
            // The partner is unlinked only while it still links back here.
            if (this.link != null && this.level.getBlockEntity(this.link) instanceof final RingPlatformBlockEntity other
                    && pos.equals(other.link)) {
                other.setLink(null);
            }
        }
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // Missing keys fall back to defaults: unowned, no name, no link, no energy.
        this.owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        this.ownerName = input.read("owner_name", Codec.STRING).orElse("");
        this.link = input.read("link", BlockPos.CODEC).orElse(null);
        this.stored = input.read("stored", Codec.DOUBLE).orElse(0.0);
        // The trip under way is not saved; only players are sent it.
        this.partner = input.read("partner", BlockPos.CODEC).orElse(null);
        // On a client these come from the update tag; a tag without partner ends the trip there.
        this.began = input.read("began", Codec.LONG).orElse(0L);
        this.sender = input.read("sender", Codec.BOOL).orElse(false);
        // Read through a list the size of the container; only slot 0 is kept.
        final NonNullList<ItemStack> items = NonNullList.withSize(this.fuel.getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        this.fuel.setItem(0, items.get(0));
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        // Written only when owned; the missing key reads back as unowned.
        if (this.owner != null) {
            output.store("owner", UUIDUtil.CODEC, this.owner);
        }
        output.store("owner_name", Codec.STRING, this.ownerName);
        if (this.link != null) {
            output.store("link", BlockPos.CODEC, this.link);
        }
        output.store("stored", Codec.DOUBLE, this.stored);
        // Saved as a one-slot list, the shape loadAdditional reads back.
        ContainerHelper.saveAllItems(output, NonNullList.of(ItemStack.EMPTY, this.fuel.getItem(0)));
    }
}
