package com.valsalor.sgcraft.mod.generator;

import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/// A naquadah generator: switched on, it burns the fuel of its [GeneratorMark] from its one slot, a piece at a time,
/// making the mark's output a tick out of each piece's energy until it stores its capacity. Gates within
/// reach draw on what it stores (see [GeneratorPowerProvider]), but only while it is on. Hoppers put fuel in through
/// any face; none comes out.
public final class NaquadahGeneratorBlockEntity extends BlockEntity implements WorldlyContainer, EnergySource {

    /**
     * The one slot, offered to every face.
     */
    private static final int[] SLOTS = {0};

    private ItemStack fuel = ItemStack.EMPTY;
    private boolean on;
    private int stored;
    /// Energy left in the pieces burnt, still to be made.
    private double burning;

    public NaquadahGeneratorBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.NAQUADAH_GENERATOR, pos, state);
    }

    /// Once a tick on the server: runs the generator, showing on its block whether it made anything.
    public static void serverTick(final ServerLevel level, final BlockPos pos, final BlockState state,
                                  final NaquadahGeneratorBlockEntity generator) {
        final boolean running = generator.run();
        // hasProperty guards against a state without RUNNING. The block is set only when the shown
        // state changes, so a steady generator causes no update each tick.
        if (state.hasProperty(NaquadahGeneratorBlock.RUNNING) && state.getValue(NaquadahGeneratorBlock.RUNNING) != running) {
            level.setBlock(pos, state.setValue(NaquadahGeneratorBlock.RUNNING, running), Block.UPDATE_ALL);
        }
    }

    /// Makes a tick's energy while on and not full, burning a piece of fuel when what is left falls short; whether
    /// it made any.
    private boolean run() {
        final GeneratorMark mark = this.mark();
        // Off or full, nothing burns, so fuel is kept and no energy is lost.
        if (!this.on || this.stored >= mark.capacity()) {
            return false;
        }
        // Uses the defaults when no server is current. A per-piece value of zero or less never
        // burns fuel.
        final double perPiece = SGServer.current().map(SGServer::config).orElse(SGConfig.DEFAULTS).energyPerNaquadah();
        // At most one piece burns a tick, and only when what is left is under one tick's output.
        // With TWO (16) and 100 a piece: one piece gives 100, six ticks make 96, and the seventh
        // burns another, leaving 104.
        if (this.burning < mark.output() && this.fuel.is(mark.fuel()) && perPiece > 0.0) {
            this.fuel.shrink(1);
            this.burning += perPiece;
        }
        // Only whole units are made; the fraction stays in burning. The cap on room left keeps
        // stored at or below capacity: at 49,998 of 50,000, ONE makes 2.
        final int made = (int) Math.min(Math.min(mark.output(), Math.floor(this.burning)), mark.capacity() - this.stored);
        // Zero when no fuel is left and less than one unit remains burning.
        if (made <= 0) {
            return false;
        }
        this.stored += made;
        this.burning -= made;
        this.setChanged();
        return true;
    }

    public GeneratorMark mark() {
        // Falls back to ONE when the block here is not a generator.
        return this.getBlockState().getBlock() instanceof final NaquadahGeneratorBlock block ? block.mark() : GeneratorMark.ONE;
    }

    public boolean on() {
        return this.on;
    }

    public void setOn(final boolean on) {
        this.on = on;
        this.setChanged();
    }

    /// The gate energy stored.
    public int stored() {
        return this.stored;
    }

    /// What a gate can draw: all it stores while on, nothing while off.
    @Override
    public long available() {
        return this.on ? this.stored : 0L;
    }

    @Override
    public int draw(final int amount, final boolean simulate) {
        // Never negative, so a negative amount gives nothing and never adds to the store. While
        // off, available is zero, so nothing is given.
        final int given = (int) Math.max(0L, Math.min(amount, this.available()));
        if (!simulate && given > 0) {
            this.stored -= given;
            this.setChanged();
        }
        return given;
    }

    @Override
    public Optional<GlobalPos> position() {
        // Empty until the generator is in a level.
        return this.level == null ? Optional.empty() : Optional.of(GlobalPos.of(this.level.dimension(), this.worldPosition));
    }

    // -- The fuel slot, for hoppers and the screen --

    @Override
    public int getContainerSize() {
        return 1;
    }

    public boolean isEmpty() {
        return this.fuel.isEmpty();
    }

    @Override
    public ItemStack getItem(final int slot) {
        return this.fuel;
    }

    @Override
    public void setItem(final int slot, final ItemStack stack) {
        // An empty stack is always held as EMPTY.
        this.fuel = stack.isEmpty() ? ItemStack.EMPTY : stack;
        this.setChanged();
    }

    public ItemStack removeItem(final int slot, final int count) {
        // The count is held to what the slot has, and the copy is taken before the slot shrinks.
        final ItemStack taken = this.fuel.copyWithCount(Math.min(count, this.fuel.getCount()));
        this.fuel.shrink(taken.getCount());
        // Through setItem, an emptied stack becomes EMPTY and the change is marked.
        this.setItem(slot, this.fuel);
        return taken;
    }

    public ItemStack removeItemNoUpdate(final int slot) {
        // Empties the slot without marking the generator changed.
        final ItemStack taken = this.fuel;
        this.fuel = ItemStack.EMPTY;
        return taken;
    }

    public void clearContent() {
        this.setItem(0, ItemStack.EMPTY);
    }

    @Override
    public boolean canPlaceItem(final int slot, final ItemStack stack) {
        // Only the mark's fuel goes in; the slot index is not checked, as there is one slot.
        return stack.is(this.mark().fuel());
    }

    @Override
    public boolean stillValid(final Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public int[] getSlotsForFace(final Direction side) {
        return SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(final int slot, final ItemStack stack, final @Nullable Direction side) {
        return this.canPlaceItem(slot, stack);
    }

    /// Fuel never leaves through a face.
    @Override
    public boolean canTakeItemThroughFace(final int slot, final ItemStack stack, final Direction side) {
        return false;
    }

    /// Opens the generator's screen: its fuel slot, the energy stored, the most it stores, and its switch.
    public void open(final ServerPlayer player) {
        // Indices 0 stored, 1 capacity, any other the on flag, in the order the menu reads them.
        final ContainerData data = new ContainerData() {
            @Override
            public int get(final int index) {
                return switch (index) {
                    case 0 -> NaquadahGeneratorBlockEntity.this.stored;
                    case 1 -> NaquadahGeneratorBlockEntity.this.mark().capacity();
                    default -> NaquadahGeneratorBlockEntity.this.on ? 1 : 0;
                };
            }

            @Override
            public void set(final int index, final int value) {
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
        // The toggle flips whatever the state is at the moment of the click.
        player.openMenu(new SimpleMenuProvider((id, inventory, viewer) ->
                new NaquadahGeneratorMenu(id, inventory, this, data, () -> this.setOn(!this.on)), this.getBlockState().getBlock().getName()));
    }

    /// Drops the fuel before the generator is removed.
    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        if (this.level != null) {
            Containers.dropContents(this.level, pos, this);
        }
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // Each missing key reads as a new generator's value: no fuel, off, nothing stored, nothing
        // burning.
        this.fuel = input.read("fuel", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        this.on = input.read("on", Codec.BOOL).orElse(false);
        this.stored = input.read("stored", Codec.INT).orElse(0);
        this.burning = input.read("burning", Codec.DOUBLE).orElse(0.0);
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        output.store("fuel", ItemStack.OPTIONAL_CODEC, this.fuel);
        output.store("on", Codec.BOOL, this.on);
        output.store("stored", Codec.INT, this.stored);
        output.store("burning", Codec.DOUBLE, this.burning);
    }
}
