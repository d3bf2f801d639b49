package com.valsalor.sgcraft.mod.block.entity;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.computer.ComputerDialMode;
import com.valsalor.sgcraft.mod.computer.ComputerPower;
import com.valsalor.sgcraft.mod.computer.DialingComputers;
import com.valsalor.sgcraft.mod.computer.PoweredComputer;
import com.valsalor.sgcraft.mod.gate.SGStargate;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/// A dialing computer: it links to the nearest gate on its own, dials it slowly, quickly or as the gate's dial
/// setting says, keeps the last [#HISTORY] addresses it dialed, newest first, and sounds an alarm for a wormhole
/// coming in unless turned off. It works while its [ComputerPower] runs. A ship carries one aboard, which stands in
/// no world of its own.
public final class DialingComputerBlockEntity extends BlockEntity implements PoweredComputer {

    /// How many dialed addresses a computer keeps.
    public static final int HISTORY = 10;
    /// How far, in blocks, a computer links to a gate.
    public static final double LINK_RANGE = 16.0;
    /// Ticks between a computer's payments for running, and between its looks for a gate while it has none.
    private static final int SECOND = 20;

    /**
     * Reports its own changes through setChanged, so they are saved with the computer.
     */
    private final ComputerPower power = new ComputerPower(this::setChanged);
    private final List<Dialed> history = new ArrayList<>();
    private ComputerDialMode mode = ComputerDialMode.GATE;
    private @Nullable GlobalPos link;
    private boolean alarmOff;
    private boolean ownerOnly;
    private boolean alarmed;
    private int ticks;

    public DialingComputerBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.DIALING_COMPUTER, pos, state);
    }

    /// An address the computer dialed, and whether its wormhole opened.
    public record Dialed(String address, boolean connected) {

        public static final Codec<Dialed> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("address").forGetter(Dialed::address),
                Codec.BOOL.fieldOf("connected").forGetter(Dialed::connected)
        ).apply(instance, Dialed::new));
    }

    @Override
    public ComputerPower power() {
        return this.power;
    }

    /// Switched off, whoever is at it leaves.
    @Override
    public void setOn(final boolean on) {
        this.power.setOn(on);
        if (!on && this.level instanceof final ServerLevel serverLevel) {
            DialingComputers.leaveAll(serverLevel, this.worldPosition);
        }
    }

    /// Whether only its owner may use it.
    public boolean ownerOnly() {
        return this.ownerOnly;
    }

    /// The owner's settings.
    public void configure(final boolean requiresPower, final boolean ownerOnly) {
        this.power.setRequiresPower(requiresPower);
        this.ownerOnly = ownerOnly;
        this.setChanged();
    }

    /// Whether the player may use it: anyone, unless only its owner may.
    public boolean mayUse(final Player player) {
        return !this.ownerOnly || this.power.isOwner(player);
    }

    public ComputerDialMode mode() {
        return this.mode;
    }

    public void setMode(final ComputerDialMode mode) {
        this.mode = mode;
        this.setChanged();
    }

    /// Where the gate it linked to stands.
    public Optional<BlockPos> linked() {
        return Optional.ofNullable(this.link).map(GlobalPos::pos);
    }

    /// The gate it linked to, while it stands.
    public Optional<Stargate> gate() {
        return this.link == null ? Optional.empty()
                : SGCraftApi.get().stargates().at(this.link).filter(Stargate::exists);
    }

    /// Links to the nearest gate within [#LINK_RANGE] of `from`, or to none.
    public void link(final ServerLevel level, final BlockPos from) {
        Stargate nearest = null;
        // Compares squared distances: 16 blocks gives 256. A gate exactly 16 blocks off still
        // counts, and of gates at equal distance the last one found wins.
        double best = LINK_RANGE * LINK_RANGE;
        for (final Stargate gate : SGCraftApi.get().stargates().in(level.dimension())) {
            final BlockPos at = gate.position().pos();
            final double x = at.getX() - from.getX();
            final double y = at.getY() - from.getY();
            final double z = at.getZ() - from.getZ();
            if (gate.exists() && x * x + y * y + z * z <= best) {
                best = x * x + y * y + z * z;
                nearest = gate;
            }
        }
        // Overwrites the link even when nothing is in reach. That leaves it unlinked and marks the
        // computer changed on every call.
        this.link = nearest == null ? null : nearest.position();
        this.setChanged();
    }

    /// Dials the address from `from` in `level`, linking first if it has no gate, in the way its mode says; empty
    /// when it has no gate to dial.
    public Optional<CompletableFuture<DialResult>> dial(final ServerLevel level, final BlockPos from, final Address address,
                                                        final Cause cause) {
        // Links only when it has no standing gate. A gate it already has is kept, even if a nearer
        // one appears.
        if (this.gate().isEmpty()) {
            this.link(level, from);
        }
        // The mode chooses the dial mode for each gate, so the same address may dial differently
        // at another gate.
        return this.gate().map(gate -> gate.dial(address, this.mode.dialMode(gate), cause));
    }

    /// Whether another gate is dialing its gate, or has a wormhole open into it.
    public boolean incoming() {
        // Only an SGStargate can report a gate dialing in. Any other Stargate never counts as
        // incoming.
        return this.gate().filter(gate -> gate instanceof final SGStargate own && own.dialedIn()).isPresent();
    }

    /// Whether the alarm sounds: for a wormhole coming in, unless turned off.
    public boolean alarming() {
        return !this.alarmOff && this.incoming();
    }

    /// Whether the alarm is turned off; it stays as set whatever comes in.
    public boolean alarmOff() {
        return this.alarmOff;
    }

    public void toggleAlarm() {
        this.alarmOff = !this.alarmOff;
        this.setChanged();
    }

    /// The addresses dialed, newest first.
    public List<Dialed> history() {
        return Collections.unmodifiableList(this.history);
    }

    /// Puts the address first in the history, with whether its wormhole opened, dropping its earlier entry and
    /// any past the [#HISTORY] newest.
    public void remember(final String address, final boolean connected) {
        // An address is listed once. With A, B, C, redialing C gives C, A, B.
        this.history.removeIf(dialed -> dialed.address().equals(address));
        this.history.addFirst(new Dialed(address, connected));
        // Trims the oldest until at most HISTORY remain.
        while (this.history.size() > HISTORY) {
            this.history.removeLast();
        }
        this.setChanged();
    }

    /// Its work of a tick: looking for a gate while it has none, paying for running once a second, and noting the
    /// alarm; whether what its screen shows changed.
    public boolean tick(final ServerLevel level) {
        final boolean linked = this.gate().isPresent();
        // ticks starts at zero, so a new computer looks for a gate and pays on its first tick.
        if (!linked && this.ticks % SECOND == 0) {
            this.link(level, this.worldPosition);
        }
        // Pays only while on, on the same ticks as the looks for a gate.
        if (this.power.on() && this.ticks % SECOND == 0) {
            this.power.pay(level, this.worldPosition);
        }
        this.ticks++;
        final boolean alarming = this.alarming();
        // The screen needs refreshing when the alarm starts or stops, or the gate is gained or
        // lost this tick.
        final boolean changed = alarming != this.alarmed || linked != this.gate().isPresent();
        // alarmed is not saved, so after loading, the first tick with a wormhole coming in reports
        // a change.
        this.alarmed = alarming;
        return changed;
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        this.power.load(input);
        // A missing or unknown mode name falls back to GATE.
        this.mode = input.read("mode", Codec.STRING).flatMap(ComputerDialMode::byName).orElse(ComputerDialMode.GATE);
        this.link = input.read("link", GlobalPos.CODEC).orElse(null);
        this.alarmOff = input.read("alarm_off", Codec.BOOL).orElse(false);
        this.ownerOnly = input.read("owner_only", Codec.BOOL).orElse(false);
        this.history.clear();
        // Keeps only the HISTORY newest entries, whatever length the save holds.
        input.read("history", Dialed.CODEC.listOf()).ifPresent(dialed -> this.history.addAll(dialed.subList(0,
                Math.min(HISTORY, dialed.size()))));
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        this.power.save(output);
        output.store("mode", Codec.STRING, this.mode.getSerializedName());
        // An unlinked computer writes no "link"; loading reads that back as no link.
        if (this.link != null) {
            output.store("link", GlobalPos.CODEC, this.link);
        }
        output.store("alarm_off", Codec.BOOL, this.alarmOff);
        output.store("owner_only", Codec.BOOL, this.ownerOnly);
        // Stores a copy, not the live list.
        output.store("history", Dialed.CODEC.listOf(), List.copyOf(this.history));
    }
}
