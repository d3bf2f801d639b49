package com.valsalor.sgcraft.mod.block.entity;

import com.valsalor.sgcraft.mod.energy.FeRate;
import com.valsalor.sgcraft.mod.energy.FeSink;
import com.valsalor.sgcraft.mod.item.BatteryItem;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.malp.MalpSettings;
import com.valsalor.sgcraft.mod.power.BatteryChargerMenu;
import com.valsalor.sgcraft.mod.power.PowerUnitMenu;
import com.mojang.serialization.Codec;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/// A battery charger: charges the battery in its first slot by [MalpSettings#chargerChargeRate()] a tick from the
/// gate energy it holds, which it takes from cables as FE or gets by burning the naquadah in its second slot, a
/// piece at a time as the charging needs it.
public final class BatteryChargerBlockEntity extends BlockEntity implements FeSink {

    /**
     * The slot numbers must match the order saveAdditional writes the slots in.
     */
    public static final int BATTERY_SLOT = 0;
    public static final int FUEL_SLOT = 1;
    /// The most gate energy cables fill it with.
    private static final double CAPACITY = 100_000.0;

    private final SimpleContainer items = new SimpleContainer(2) {
        @Override
        public boolean canPlaceItem(final int slot, final ItemStack stack) {
            // Every slot other than the battery slot takes only naquadah.
            return stack.is(slot == BATTERY_SLOT ? SGItems.BATTERY : SGItems.NAQUADAH);
        }

        @Override
        public boolean stillValid(final Player player) {
            return Container.stillValidBlockEntity(BatteryChargerBlockEntity.this, player);
        }

        @Override
        public void setChanged() {
            super.setChanged();
            // Any change to a slot also marks the charger, so its items are saved.
            BatteryChargerBlockEntity.this.setChanged();
        }
    };
    /// Gate energy held; burnt naquadah may take it past [#CAPACITY].
    private double stored;

    public BatteryChargerBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.BATTERY_CHARGER, pos, state);
    }

    /// The most a charger takes from cables, in FE.
    public static long feCapacity() {
        // FE per gate energy times CAPACITY, rounded down; if perGeIn were 4, 100,000 × 4 =
        // 400,000 FE. The 1.0E-6 stops a product meant to be whole, which lands a hair below it,
        // from losing one FE.
        return (long) Math.floor(CAPACITY * FeRate.perGeIn() + 1.0E-6);
    }

    /// Once a tick on the server: charges the battery, burning a piece of naquadah when what it holds falls short.
    public static void serverTick(final ServerLevel level, final BlockPos pos, final BlockState state,
                                  final BatteryChargerBlockEntity charger) {
        final ItemStack battery = charger.items.getItem(BATTERY_SLOT);
        if (!battery.is(SGItems.BATTERY)) {
            return;
        }
        // The lesser of the charge rate and the battery's room. With a rate of 50 and 30 left to
        // fill, it wants 30; zero or less means nothing to charge.
        final double wanted = Math.min(MalpSettings.current().chargerChargeRate(), BatteryItem.capacity() - BatteryItem.energy(battery));
        if (wanted <= 0.0) {
            return;
        }
        final ItemStack fuel = charger.items.getItem(FUEL_SLOT);
        final double perPiece = MalpSettings.naquadahEnergy();
        // Burns at most one piece a tick, and only when the store cannot cover this tick. A piece
        // may lift stored past CAPACITY, which only bounds cables. A piece valued at zero is never
        // burnt.
        if (charger.stored < wanted && fuel.is(SGItems.NAQUADAH) && perPiece > 0.0) {
            fuel.shrink(1);
            charger.items.setItem(FUEL_SLOT, fuel);
            charger.stored += perPiece;
        }
        // Never offers more than it holds. Only what the battery took leaves the store.
        final double moved = BatteryItem.charge(battery, Math.min(wanted, charger.stored));
        if (moved > 0.0) {
            charger.stored -= moved;
            // Goes through the container's setChanged, which marks the charger too, so the
            // battery's new charge and the store are both saved.
            charger.items.setChanged();
        }
    }

    /// The battery in the first slot, the naquadah in the second.
    public Container items() {
        return this.items;
    }

    @Override
    public double stored() {
        return this.stored;
    }

    @Override
    public void setStored(final double stored) {
        // Negative values become zero. There is no upper bound here.
        this.stored = Math.max(0.0, stored);
        this.setChanged();
    }

    @Override
    public double maxStored() {
        return CAPACITY;
    }

    /// What it holds, in FE.
    public long feStored() {
        return this.feAmount();
    }

    /// The charger's FE handler, made by the loader's adapter.
    public <H> H handler(final Function<BatteryChargerBlockEntity, H> adapter) {
        return adapter.apply(this);
    }

    /// Opens the charger's screen: its battery and naquadah slots, the energy held and what cables fill it with.
    public void open(final ServerPlayer player) {
        // The menu reads the store live through the supplier rather than a copy.
        final ContainerData data = PowerUnitMenu.data(() -> this.stored, CAPACITY);
        player.openMenu(new SimpleMenuProvider((id, inventory, viewer) -> new BatteryChargerMenu(id, inventory, this.items, data),
                                               this.getBlockState().getBlock().getName()));
    }

    /// Drops the battery and the naquadah before the charger is removed.
    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        // The level is null for a charger that stands in no world, and then nothing is dropped.
        if (this.level != null) {
            Containers.dropContents(this.level, pos, this.items);
        }
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        this.stored = input.read("stored", Codec.DOUBLE).orElse(0.0);
        // Reads into a fresh list of the container's size and copies it slot by slot, so a slot
        // missing from the save ends up empty.
        final NonNullList<ItemStack> items = NonNullList.withSize(this.items.getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        for (int slot = 0; slot < items.size(); slot++) {
            this.items.setItem(slot, items.get(slot));
        }
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        output.store("stored", Codec.DOUBLE, this.stored);
        // NonNullList.of takes the default first, then the elements: a two-slot list, battery then
        // fuel.
        ContainerHelper.saveAllItems(output, NonNullList.of(ItemStack.EMPTY, this.items.getItem(BATTERY_SLOT),
                                                            this.items.getItem(FUEL_SLOT)));
    }
}
