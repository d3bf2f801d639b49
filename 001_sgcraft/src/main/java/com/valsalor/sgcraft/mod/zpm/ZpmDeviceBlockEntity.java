package com.valsalor.sgcraft.mod.zpm;

import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.valsalor.sgcraft.mod.energy.GeStore;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/// A ZPM-powered device: holds its [ZpmDevice] tier's ZPMs and exposes their stored energy, scaled by
/// the tier's efficiency, as a give-only [GeStore].
public final class ZpmDeviceBlockEntity extends BlockEntity implements GeStore {

    /// The installed ZPMs, also the GUI menu's backing inventory.
    private final SimpleContainer zpms;
    /**
     * Null means unowned, and then any player may link.
     */
    private @Nullable UUID owner;

    public ZpmDeviceBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.ZPM_DEVICE, pos, state);
        // The slot count is fixed from the tier of the block state this entity is constructed
        // with.
        this.zpms = new SimpleContainer(device(state).slots()) {
            @Override
            public boolean stillValid(final Player player) {
                // Closes the menu once this block entity is gone or the player moves out of range.
                return Container.stillValidBlockEntity(ZpmDeviceBlockEntity.this, player);
            }

            @Override
            public boolean canPlaceItem(final int slot, final ItemStack stack) {
                return ZpmItem.is(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1; // one ZPM per slot
            }

            @Override
            public void setChanged() {
                // Marks the container dirty first, then saves and refreshes the shown model
                // through changed().
                super.setChanged();
                ZpmDeviceBlockEntity.this.changed();
            }
        };
    }

    public static ZpmDevice device(final BlockState state) {
        // Any block that isn't a ZpmDeviceBlock is treated as the HUB tier.
        return state.getBlock() instanceof ZpmDeviceBlock block ? block.device() : ZpmDevice.HUB;
    }

    public ZpmDevice device() {
        return device(this.getBlockState());
    }

    public Container zpms() {
        return this.zpms;
    }

    /// How many charged ZPMs are loaded.
    public int loaded() {
        return Zpms.charged(this.zpms).size();
    }

    /// The remaining energy across all charged ZPMs.
    public double stored() {
        return Zpms.energy(Zpms.charged(this.zpms));
    }

    /// Whole energy units an outside source can draw right now, after the tier's efficiency.
    public long available() {
        // Rounded down to whole units. For example, 1000.7 stored at efficiency 0.5 gives 500.
        return (long) Math.floor(this.stored() * this.device().efficiency(this.loaded()));
    }

    /// Draws energy for a consumer, returning how much was actually given. `simulate` queries without
    /// deducting.
    public long draw(final long wanted, final boolean simulate) {
        // Clamped to 0..available, so a negative request gives 0. A simulated draw returns the
        // same amount without deducting.
        final long given = Math.max(0L, Math.min(wanted, this.available()));
        if (!simulate && given > 0L) {
            // Divides by efficiency to turn given energy back into raw stored energy. At 0.5,
            // giving 500 drains 1000.
            this.drain((double) given / this.device().efficiency(this.loaded()));
        }
        return given;
    }

    // -- GeStore give-only cap --

    /// Energy available after the tier's efficiency.
    @Override
    public double givable() {
        return this.stored() * this.device().efficiency(this.loaded());
    }

    @Override
    public double give(final double max) {
        // Unlike draw() there is no simulate mode here; any positive amount is deducted at once.
        final double given = Math.max(0.0, Math.min(max, this.givable()));
        if (given > 0.0) {
            this.drain(given / this.device().efficiency(this.loaded()));
        }
        return given;
    }

    /// Deducts energy from the charged ZPMs; if any of them is tainted, the device may explode.
    private void drain(final double usable) {
        final List<ItemStack> charged = Zpms.charged(this.zpms);
        // Taint is checked before draining, so a tainted ZPM that this drain empties still
        // triggers the explosion.
        final boolean tainted = charged.stream().anyMatch(ZpmItem::tainted);
        Zpms.drain(charged, usable);
        // Goes through the container override, which also saves and refreshes the model.
        this.zpms.setChanged();
        Zpms.showViewers(this.level, this.zpms);
        // Only the server explodes. A configured power of 0 or less disables the explosion.
        if (tainted && this.level instanceof final ServerLevel level) {
            final float power = ZpmSettings.current().taintedExplosion();
            if (power > 0.0F) {
                level.explode(null, this.worldPosition.getX() + 0.5, this.worldPosition.getY() + 0.5, this.worldPosition.getZ() + 0.5,
                              power, true, Level.ExplosionInteraction.BLOCK);
            }
        }
    }

    private void changed() {
        this.setChanged();
        // Block state changes are made on the server only.
        if (this.level != null && !this.level.isClientSide()
                && this.getBlockState().getBlock() instanceof final ZpmDeviceBlock block) {
            // update the shown model, only when the state actually changes
            final BlockState updated = block.showing(this.getBlockState(), this.held());
            // Identity comparison: setBlock runs, with flags 3 to notify neighbours and clients,
            // only when showing() returns a different state.
            if (updated != this.getBlockState()) {
                this.level.setBlock(this.worldPosition, updated, Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Counts every occupied slot, uncharged ZPMs included, unlike loaded().
     */
    private int held() {
        int count = 0;
        for (int slot = 0; slot < this.zpms.getContainerSize(); slot++) {
            if (!this.zpms.getItem(slot).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /// Opens the device GUI; the synced data carries the stored energy in three 16-bit words and the
    /// loaded count in the fourth.
    public void open(final ServerPlayer player) {
        final ContainerData data = new ContainerData() {
            @Override
            public int get(final int index) {
                if (index == 3) {
                    return loaded();
                }
                // Stored energy is truncated to a long and sent as 16-bit words, lowest first. For
                // example, 70000 becomes word 0 = 4464 and word 1 = 1. Three words cover values
                // below 2^48.
                return (int) (((long) stored()) >>> (16 * index) & 0xFFFFL);
            }

            @Override
            public void set(final int index, final int value) {
            }

            @Override
            public int getCount() {
                return 4;
            }
        };
        // The menu reads the live container and data, so the GUI tracks changes while it is open.
        player.openMenu(new SimpleMenuProvider((id, inventory, viewer) -> new ZpmMenu(id, inventory, this.zpms, data),
                                               this.getBlockState().getBlock().getName()));
    }

    /// Drops the installed ZPMs and unlinks this device before it is removed.
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        if (this.level != null) {
            // Drops the ZPMs before unlinking. Unlinking happens only where a server is present.
            Containers.dropContents(this.level, pos, this.zpms);
            if (this.level.getServer() != null) {
                ZpmLinks.unlink(this.level.getServer(), GlobalPos.of(this.level.dimension(), pos));
            }
        }
    }

    public @Nullable UUID owner() {
        return this.owner;
    }

    public void setOwner(final @Nullable UUID owner) {
        this.owner = owner;
        this.setChanged();
    }

    /// Whether the player may link this device: anyone when unowned, otherwise the owner or an admin.
    public boolean mayLink(final Player player) {
        // Unowned first, then the owner, then an admin.
        return this.owner == null
            || this.owner.equals(player.getUUID())
            || SGPermissions.isAdmin(player);
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // A missing owner key reads back as unowned.
        this.owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        // Filled into a list sized for this tier. Slots absent from the saved data are set to
        // empty.
        final var items = NonNullList.withSize(this.zpms.getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        for (int slot = 0; slot < items.size(); slot++) {
            this.zpms.setItem(slot, items.get(slot));
        }
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        final var items = NonNullList.withSize(this.zpms.getContainerSize(), ItemStack.EMPTY);
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, this.zpms.getItem(slot));
        }
        ContainerHelper.saveAllItems(output, items);
        // Writes the owner only when one is set; load treats an absent key as null.
        if (this.owner != null) {
            output.store("owner", UUIDUtil.CODEC, this.owner);
        }
    }
}
