package com.valsalor.sgcraft.mod.malp;

import com.valsalor.sgcraft.mod.entity.MalpEntity;
import com.valsalor.sgcraft.mod.item.BatteryItem;
import com.valsalor.sgcraft.mod.item.MalpTabletItem;
import com.valsalor.sgcraft.mod.item.SGItems;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// The battery of a MALP or a tablet: one slot that takes a battery, over the player's inventory. A battery put in
/// powers the device at once. A tablet's menu keeps the tablet where it is while open.
public final class MalpMenu extends AbstractContainerMenu {

    public static final MenuType<MalpMenu> TYPE = new MenuType<>(MalpMenu::new, FeatureFlags.VANILLA_SET);

    /// The battery's charge, in percent of a full battery.
    public static final int PERCENT = 0;
    /// 1 with a battery in.
    public static final int HAS_BATTERY = 1;
    /// The gate energy held and a full battery's, each in a low and a high 16 bits.
    public static final int ENERGY_LOW = 2;
    public static final int ENERGY_HIGH = 3;
    public static final int CAPACITY_LOW = 4;
    public static final int CAPACITY_HIGH = 5;
    /// 1 when the device needs power to run, and 1 when it has it.
    public static final int POWER_REQUIRED = 6;
    public static final int POWERED = 7;
    /// What the device draws while in use, in tenths of gate energy a tick.
    public static final int DRAIN = 8;
    /// 1 for a tablet's menu, 0 for a MALP's.
    public static final int TABLET = 9;
    private static final int DATA = 10;
    /// The inventory's off-hand slot.
    private static final int OFF_HAND = 40;
    private static final double REACH = 8.0;

    private final ContainerData data;
    private final Predicate<Player> valid;
    /// The inventory slot holding the tablet whose menu this is; -1 for a MALP's.
    private final int held;

    /// The client's menu, filled by what the server sends.
    public MalpMenu(final int containerId, final Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(1), new SimpleContainerData(DATA), -1, player -> true);
    }

    private MalpMenu(final int containerId, final Inventory inventory, final Container battery, final ContainerData data,
                     final int held, final Predicate<Player> valid) {
        super(TYPE, containerId);
        this.data = data;
        this.held = held;
        this.valid = valid;
        this.addSlot(new Slot(battery, 0, 80, 35) {
            @Override
            public boolean mayPlace(final ItemStack stack) {
                return stack.is(SGItems.BATTERY);
            }
        });
        this.addInventoryExtendedSlots(inventory, 8, 84);
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, 8 + column * 18, 142) {
                @Override
                public boolean mayPickup(final Player player) {
                    return this.getContainerSlot() != held;
                }
            });
        }
        this.addDataSlots(data);
    }

    /// The MALP's battery, for a player who may open it.
    public static MalpMenu forMalp(final int containerId, final Inventory inventory, final MalpEntity malp) {
        final Container battery = new BatterySlot(malp::battery, malp::setBattery);
        final ContainerData data = new Readings(malp::battery, () -> malp.options().powerRequired(), malp::powered,
                                                () -> MalpSettings.current().idleDrain(), false);
        return new MalpMenu(containerId, inventory, battery, data, -1,
                            player -> malp.isAlive() && player.position().distanceTo(malp.position()) <= REACH);
    }

    /// The battery of the tablet in the player's `hand`.
    public static MalpMenu forTablet(final int containerId, final Inventory inventory, final InteractionHand hand,
                                     final ItemStack tablet) {
        final Container battery = new BatterySlot(() -> MalpTabletItem.battery(tablet),
                                                  stack -> MalpTabletItem.setBattery(tablet, stack));
        final ContainerData data = new Readings(() -> MalpTabletItem.battery(tablet), () -> true,
                                                () -> MalpTabletItem.energy(tablet) > 0.0,
                                                () -> MalpSettings.current().tabletDrain(), true);
        return new MalpMenu(containerId, inventory, battery, data,
                            hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : OFF_HAND,
                            player -> player.getItemInHand(hand) == tablet);
    }

    public ContainerData data() {
        return this.data;
    }

    /// The tablet whose menu is open can't be picked up, nor swapped into the battery slot.
    @Override
    public void clicked(final int slotId, final int button, final ContainerInput input, final Player player) {
        if (this.held >= 0 && input == ContainerInput.SWAP && button == this.held) {
            return;
        }
        super.clicked(slotId, button, input, player);
    }

    /// Shift-click: the battery goes to the inventory, a battery from the inventory into the empty slot.
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        final Slot slot = this.slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        final ItemStack stack = slot.getItem().copy();
        final ItemStack before = stack.copy();
        final boolean moved = index == 0 ? this.moveItemStackTo(stack, 1, this.slots.size(), true)
                : this.moveItemStackTo(stack, 0, 1, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }

    @Override
    public boolean stillValid(final Player player) {
        return this.valid.test(player);
    }

    /// A one-slot container over a device's battery.
    private static final class BatterySlot extends SimpleContainer {

        private final Supplier<ItemStack> battery;
        private final Consumer<ItemStack> put;

        BatterySlot(final Supplier<ItemStack> battery, final Consumer<ItemStack> put) {
            super(1);
            this.battery = battery;
            this.put = put;
        }

        @Override
        public ItemStack getItem(final int slot) {
            return this.battery.get();
        }

        @Override
        public void setItem(final int slot, final ItemStack stack) {
            this.put.accept(stack);
        }

        /// Takes the battery out, as a click on the slot does.
        public ItemStack removeItem(final int slot, final int count) {
            final ItemStack stack = this.getItem(slot).copy();
            final ItemStack taken = stack.copyWithCount(Math.min(count, stack.getCount()));
            stack.shrink(taken.getCount());
            this.setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
            return taken;
        }

        @Override
        public boolean canPlaceItem(final int slot, final ItemStack stack) {
            return stack.is(SGItems.BATTERY);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /// A device's readings, worked out when asked; the client's copy is what it was last sent.
    private static final class Readings extends SimpleContainerData {

        private final Supplier<ItemStack> battery;
        private final Supplier<Boolean> powerRequired;
        private final Supplier<Boolean> powered;
        private final Supplier<Double> drain;
        private final boolean tablet;

        Readings(final Supplier<ItemStack> battery, final Supplier<Boolean> powerRequired, final Supplier<Boolean> powered,
                 final Supplier<Double> drain, final boolean tablet) {
            super(DATA);
            this.battery = battery;
            this.powerRequired = powerRequired;
            this.powered = powered;
            this.drain = drain;
            this.tablet = tablet;
        }

        @Override
        public int get(final int index) {
            final ItemStack stack = this.battery.get();
            final double energy = stack.isEmpty() ? 0.0 : BatteryItem.energy(stack);
            final long capacity = (long) BatteryItem.capacity();
            return switch (index) {
                case PERCENT -> capacity <= 0L ? 0 : (int) Math.min(100L, Math.round(energy * 100.0 / capacity));
                case HAS_BATTERY -> stack.isEmpty() ? 0 : 1;
                case ENERGY_LOW -> (int) ((long) energy & 0xFFFF);
                case ENERGY_HIGH -> (int) ((long) energy >>> 16 & 0xFFFF);
                case CAPACITY_LOW -> (int) (capacity & 0xFFFF);
                case CAPACITY_HIGH -> (int) (capacity >>> 16 & 0xFFFF);
                case POWER_REQUIRED -> this.powerRequired.get() ? 1 : 0;
                case POWERED -> this.powered.get() ? 1 : 0;
                case DRAIN -> (int) Math.round(this.drain.get() * 10.0);
                case TABLET -> this.tablet ? 1 : 0;
                default -> super.get(index);
            };
        }
    }
}
