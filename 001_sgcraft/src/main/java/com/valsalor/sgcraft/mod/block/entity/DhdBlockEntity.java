package com.valsalor.sgcraft.mod.block.entity;

import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/// A dial-home device: links to the nearest gate whose [GateProperties#DHD_RANGE] reaches it, and offers that gate
/// the naquadah in its fuel slot as energy. A piece is burned only when a draw needs it; what a piece gives beyond
/// the draw stays in the DHD for the next one.
public final class DhdBlockEntity extends BlockEntity implements EnergySource {

    /// The DHDs linked to each gate, for the gate's energy sources.
    private static final Map<GlobalPos, Set<DhdBlockEntity>> LINKED = new HashMap<>();

    /**
     * One slot, naquadah only. A change to it also marks the DHD, so the fuel is saved.
     */
    private final SimpleContainer fuel = new SimpleContainer(1) {
        @Override
        public boolean canPlaceItem(final int slot, final ItemStack stack) {
            return stack.is(SGItems.NAQUADAH);
        }

        @Override
        public boolean stillValid(final Player player) {
            return Container.stillValidBlockEntity(DhdBlockEntity.this, player);
        }

        @Override
        public void setChanged() {
            super.setChanged();
            DhdBlockEntity.this.setChanged();
        }
    };
    /// Energy left from burned naquadah.
    private double buffer;
    private @Nullable GlobalPos gate;

    public DhdBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.DHD, pos, state);
    }

    /// Once a tick on the server: keeps the link to the nearest gate within reach.
    public static void serverTick(final Level level, final BlockPos pos, final BlockState state, final DhdBlockEntity dhd) {
        if (level instanceof final ServerLevel serverLevel) {
            dhd.relink(serverLevel);
        }
    }

    /// The DHDs linked to the gate at `gate`.
    public static List<DhdBlockEntity> linkedTo(final GlobalPos gate) {
        // A gate that no DHD has linked to has no entry and gets an empty list.
        final Set<DhdBlockEntity> linked = LINKED.get(gate);
        if (linked == null) {
            return List.of();
        }
        // A DHD removed without unlinking could still be listed; it is dropped here before the
        // list is handed out.
        linked.removeIf(BlockEntity::isRemoved);
        // A copy, so callers may draw while DHDs link or unlink.
        return new ArrayList<>(linked);
    }

    /// The naquadah it burns.
    public Container fuel() {
        return this.fuel;
    }

    /// Where its gate's base stands.
    public Optional<BlockPos> linked() {
        return Optional.ofNullable(this.gate).map(GlobalPos::pos);
    }

    /// The gate it dials and powers.
    public Optional<Stargate> gate() {
        return Optional.ofNullable(this.gate).flatMap(at -> SGCraftApi.get().stargates().at(at));
    }

    /// The energy it could give its gate: what is left of burned naquadah, and the naquadah at the gate's value.
    @Override
    public long available() {
        // Whole units only. A buffer of 2.5 plus 3 pieces at 1,000 each gives 3,002.
        return (long) Math.floor(this.buffer + this.fuel.getItem(0).getCount() * this.perNaquadah());
    }

    /// Draws from what is left of burned naquadah, burning more pieces as the draw needs them.
    @Override
    public int draw(final int amount, final boolean simulate) {
        // Never more than asked for or available, and never negative.
        final int given = (int) Math.max(0L, Math.min(amount, this.available()));
        if (!simulate && given > 0) {
            final double perPiece = this.perNaquadah();
            // Burns pieces one at a time until the buffer covers the draw. Drawing 2,500 from a
            // buffer of 100 at 1,000 a piece burns three and leaves 600.
            while (this.buffer < given && !this.fuel.getItem(0).isEmpty() && perPiece > 0.0) {
                this.fuel.getItem(0).shrink(1);
                this.buffer += perPiece;
            }
            // Floored availability keeps given within the buffer; the zero floor only guards
            // rounding.
            this.buffer = Math.max(0.0, this.buffer - given);
            // Setting the shrunk stack back and marking the container saves the burnt count.
            this.fuel.setItem(0, this.fuel.getItem(0));
            this.fuel.setChanged();
        }
        return given;
    }

    @Override
    public Optional<GlobalPos> position() {
        return this.level == null ? Optional.empty() : Optional.of(GlobalPos.of(this.level.dimension(), this.worldPosition));
    }

    /// What a piece of naquadah gives: the linked gate's value, else the server's.
    private double perNaquadah() {
        // Follows the linked gate, so the same naquadah may be worth more or less after relinking.
        return this.gate().flatMap(linked -> linked.get(GateProperties.ENERGY_PER_NAQUADAH))
                .orElseGet(() -> SGServer.current().map(SGServer::config).orElse(SGConfig.DEFAULTS).energyPerNaquadah());
    }

    /// Links to the nearest gate of the world whose DHD range reaches this DHD, or to none.
    private void relink(final ServerLevel level) {
        Stargate nearest = null;
        double best = Double.POSITIVE_INFINITY;
        for (final Stargate candidate : SGCraftApi.get().stargates().in(level.dimension())) {
            final double distance = distance(candidate.position().pos(), this.worldPosition);
            // A gate with no range set reaches no DHD away from it. Equal distances keep the first
            // gate found.
            if (distance <= candidate.get(GateProperties.DHD_RANGE).orElse(0.0) && distance < best) {
                nearest = candidate;
                best = distance;
            }
        }
        // Runs every tick; link returns at once when the nearest gate is the same.
        this.link(nearest == null ? null : nearest.position());
    }

    private void link(final @Nullable GlobalPos gate) {
        // Same gate, or still none: nothing to change or save.
        if (gate == null ? this.gate == null : gate.equals(this.gate)) {
            return;
        }
        // Leaves the old gate's set before joining the new one, so a DHD sits in at most one set.
        this.unlink();
        this.gate = gate;
        if (gate != null) {
            LINKED.computeIfAbsent(gate, at -> new LinkedHashSet<>()).add(this);
        }
        this.setChanged();
    }

    private void unlink() {
        if (this.gate != null) {
            final Set<DhdBlockEntity> linked = LINKED.get(this.gate);
            // An emptied set is removed, so the map keeps no gate without DHDs.
            if (linked != null && linked.remove(this) && linked.isEmpty()) {
                LINKED.remove(this.gate);
            }
            this.gate = null;
        }
    }

    private static double distance(final BlockPos a, final BlockPos b) {
        final double x = a.getX() - b.getX();
        final double y = a.getY() - b.getY();
        final double z = a.getZ() - b.getZ();
        // Straight-line distance in blocks between the gate's base and the DHD.
        return Math.sqrt(x * x + y * y + z * z);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Leaves the shared map so the gate no longer draws from it.
        this.unlink();
    }

    /// Drops the naquadah when the DHD is broken.
    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        if (this.level != null) {
            Containers.dropContents(this.level, pos, this.fuel);
        }
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        this.fuel.setItem(0, input.read("fuel", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        // "energy" holds the buffer, what is left of burnt naquadah; a missing key means none.
        this.buffer = input.read("energy", Codec.DOUBLE).orElse(0.0);
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        output.store("fuel", ItemStack.OPTIONAL_CODEC, this.fuel.getItem(0));
        output.store("energy", Codec.DOUBLE, this.buffer);
    }
}
