package com.valsalor.sgcraft.mod.computer;

import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/// A computer's power: its switch, its owner, and the little gate energy it draws while on from the block under it,
/// a power unit or any block an energy bridge reaches, unless its owner says it needs none. It runs while on and
/// either paid for or needing no power.
public final class ComputerPower {

    /// Gate energy a computer draws each time it pays: when used, and once a second while on.
    public static final int UPKEEP = 1;

    private final Runnable changed;
    private @Nullable UUID owner;
    /**
     * A new computer needs power; load falls back to true as well when the value is absent.
     */
    private boolean requiresPower = true;
    private boolean on;
    /**
     * Not saved: after loading, a computer is unpowered until its next payment.
     */
    private boolean powered;

    /// `changed` runs whenever a saved value changes, so that it is saved.
    public ComputerPower(final Runnable changed) {
        this.changed = changed;
    }

    public boolean on() {
        return this.on;
    }

    public void setOn(final boolean on) {
        this.on = on;
        this.changed.run();
    }

    public boolean requiresPower() {
        return this.requiresPower;
    }

    public void setRequiresPower(final boolean requiresPower) {
        this.requiresPower = requiresPower;
        this.changed.run();
    }

    public Optional<UUID> owner() {
        return Optional.ofNullable(this.owner);
    }

    public void setOwner(final UUID owner) {
        this.owner = owner;
        this.changed.run();
    }

    /// Whether the player may change the computer's settings: its owner, anyone while it has none, or an admin.
    public boolean isOwner(final Player player) {
        return SGPermissions.mayManage(this.owner, player);
    }

    /// Whether it works: on, and paid for unless it needs no power.
    public boolean running() {
        return this.on && (!this.requiresPower || this.powered);
    }

    /// Pays for running, drawing [#UPKEEP] from the block under `pos`: off or needing no power, it draws nothing; it
    /// is powered as long as its last payment was made.
    public void pay(final ServerLevel level, final BlockPos pos) {
        // Off or needing no power, powered is cleared, so switching power back on starts unpaid
        // until the next payment.
        if (!this.on || !this.requiresPower) {
            this.powered = false;
            return;
        }
        // A simulated draw comes first, so nothing is taken unless the source can give the full
        // UPKEEP. If the simulation returns 0, the real draw never runs and the computer is
        // unpowered.
        this.powered = source(level, pos).map(source -> source.draw(UPKEEP, true) >= UPKEEP && source.draw(UPKEEP, false) >= UPKEEP)
                .orElse(false);
    }

    public void save(final ValueOutput output) {
        // Without an owner the key is left out, and load reads its absence back as no owner.
        if (this.owner != null) {
            output.store("owner", UUIDUtil.CODEC, this.owner);
        }
        output.store("requires_power", Codec.BOOL, this.requiresPower);
        output.store("on", Codec.BOOL, this.on);
    }

    public void load(final ValueInput input) {
        this.owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        this.requiresPower = input.read("requires_power", Codec.BOOL).orElse(true);
        this.on = input.read("on", Codec.BOOL).orElse(false);
    }

    /// The energy of the block under `pos`: its own, or what an energy bridge reaches through its top.
    private static Optional<EnergySource> source(final ServerLevel level, final BlockPos pos) {
        final BlockPos below = pos.below();
        // A block entity that is itself a source takes precedence over any bridge.
        if (level.getBlockEntity(below) instanceof final EnergySource source) {
            return Optional.of(source);
        }
        // The first registered bridge that reaches the block through its top wins.
        return level.registryAccess().lookupOrThrow(SGCraftRegistries.ENERGY_BRIDGE).stream()
                .map(bridge -> bridge.sourceAt(level, below, Direction.UP))
                .flatMap(Optional::stream)
                .findFirst();
    }
}
