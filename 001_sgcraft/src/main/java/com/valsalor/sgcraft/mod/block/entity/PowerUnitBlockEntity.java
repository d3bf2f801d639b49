package com.valsalor.sgcraft.mod.block.entity;

import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.mod.energy.FeSink;
import com.valsalor.sgcraft.mod.item.BatteryItem;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.malp.MalpSettings;
import com.valsalor.sgcraft.mod.power.PowerUnitMenu;
import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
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

/// A power unit: keeps gate energy taken from cables as FE (see [FeSink]), and gives it to the gates around it, to a
/// dialing computer or shield standing on it, and to the battery in its slot, which it charges by
/// [MalpSettings#powerUnitChargeRate()] a tick. It gives no FE back out.
public final class PowerUnitBlockEntity extends BlockEntity implements FeSink, EnergySource {

    /// The most gate energy a unit holds.
    private static final double CAPACITY = 1_000_000.0;

    /**
     * A single slot that takes batteries only, one at a time.
     */
    private final SimpleContainer battery = new SimpleContainer(1) {
        @Override
        public boolean canPlaceItem(final int slot, final ItemStack stack) {
            return stack.is(SGItems.BATTERY);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean stillValid(final Player player) {
            return Container.stillValidBlockEntity(PowerUnitBlockEntity.this, player);
        }

        // Passes slot changes on to the unit, so a changed battery is saved with it.
        @Override
        public void setChanged() {
            super.setChanged();
            PowerUnitBlockEntity.this.setChanged();
        }
    };
    private double stored;

    public PowerUnitBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.POWER_UNIT, pos, state);
    }

    /// The most gate energy a unit holds.
    public static double capacity() {
        return CAPACITY;
    }

    /// Once a tick on the server: charges the battery in the slot.
    public static void serverTick(final ServerLevel level, final BlockPos pos, final BlockState state, final PowerUnitBlockEntity unit) {
        final ItemStack battery = unit.battery.getItem(0);
        // With no battery, or nothing stored, nothing is offered.
        if (!battery.is(SGItems.BATTERY) || unit.stored <= 0.0) {
            return;
        }
        // Offers the lesser of what is stored and the tick's charge rate. With 300 stored and a
        // rate of 1000, 300 is offered. `moved` is what the battery took.
        final double moved = BatteryItem.charge(battery, Math.min(unit.stored, MalpSettings.current().powerUnitChargeRate()));
        if (moved > 0.0) {
            unit.setStored(unit.stored - moved);
            // The battery's charge changed in the stack itself, so the slot is marked changed by
            // hand.
            unit.battery.setChanged();
        }
    }

    /// The slot of the battery it charges.
    public Container battery() {
        return this.battery;
    }

    @Override
    public double stored() {
        return this.stored;
    }

    @Override
    public void setStored(final double stored) {
        // Every change goes through this clamp to 0..1,000,000, so a negative result reads as 0.
        this.stored = Math.clamp(stored, 0.0, CAPACITY);
        this.setChanged();
    }

    @Override
    public double maxStored() {
        return CAPACITY;
    }

    /// The unit's FE handler, made by the loader's adapter.
    public <H> H handler(final Function<? super FeSink, H> adapter) {
        return adapter.apply(this);
    }

    @Override
    public long available() {
        // Only whole units can be drawn: 2.7 stored gives 2.
        return (long) Math.floor(this.stored);
    }

    @Override
    public int draw(final int amount, final boolean simulate) {
        // The result always fits an int because `amount` is one. A negative amount gives 0. Asking
        // 500 of 320 available gives 320.
        final int given = (int) Math.max(0L, Math.min(amount, this.available()));
        if (!simulate && given > 0) {
            this.setStored(this.stored - given);
        }
        return given;
    }

    @Override
    public Optional<GlobalPos> position() {
        return this.level == null ? Optional.empty() : Optional.of(GlobalPos.of(this.level.dimension(), this.worldPosition));
    }

    /// Opens the unit's screen: its battery slot, the energy held and what it holds at most.
    public void open(final ServerPlayer player) {
        // The screen reads the stored energy through the supplier, so it follows changes while
        // open.
        final ContainerData data = PowerUnitMenu.data(() -> this.stored, CAPACITY);
        player.openMenu(new SimpleMenuProvider((id, inventory, viewer) -> new PowerUnitMenu(id, inventory, this.battery, data),
                                               this.getBlockState().getBlock().getName()));
    }

    /// Drops the battery before the unit is removed.
    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        // The battery is dropped only while the unit is in a level.
        if (this.level != null) {
            Containers.dropContents(this.level, pos, this.battery);
        }
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // Absent values give an empty unit with an empty slot.
        this.stored = input.read("stored", Codec.DOUBLE).orElse(0.0);
        this.battery.setItem(0, input.read("battery", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        output.store("stored", Codec.DOUBLE, this.stored);
        output.store("battery", ItemStack.OPTIONAL_CODEC, this.battery.getItem(0));
    }
}
