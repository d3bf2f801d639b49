package com.valsalor.sgcraft.mod.block.entity;

import com.valsalor.sgcraft.mod.computer.ComputerPower;
import com.valsalor.sgcraft.mod.computer.PoweredComputer;
import com.valsalor.sgcraft.mod.malp.MalpLinks;
import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/// A MALP console: the MALP chosen at it, which its monitor shows, and whether its camera feed is switched on. It
/// works while its [ComputerPower] runs; players drive from it through [MalpLinks].
public final class MalpConsoleBlockEntity extends BlockEntity implements PoweredComputer {

    /// Ticks between its payments for running, and between its monitor's looks for spectators.
    private static final int SECOND = 20;
    /**
     * Ten ticks is twice a second at 20 ticks a second.
     */
    private static final int REFRESH = 10;

    private final ComputerPower power = new ComputerPower(this::setChanged);
    private @Nullable UUID shown;
    private boolean feedOn = true;
    /**
     * This counter is not saved, so after a load the rhythm starts again from 0.
     */
    private int ticks;

    public MalpConsoleBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.MALP_CONSOLE, pos, state);
    }

    /// Its tick: paying for running once a second, its monitor's feed, and its spectators twice a second.
    public static void serverTick(final Level level, final BlockPos pos, final BlockState state, final MalpConsoleBlockEntity console) {
        // The cast throws if this is ever called with a level that is not a server level.
        final ServerLevel serverLevel = (ServerLevel) level;
        // Payment runs only while the console is on, on ticks 0, 20, 40 and so on. The first tick
        // after a load or placement pays.
        if (console.power.on() && console.ticks % SECOND == 0) {
            console.power.pay(serverLevel, pos);
        }
        // The feed runs every tick. Spectators are refreshed only on every tenth tick.
        MalpLinks.monitor(serverLevel, pos, console);
        if (console.ticks % REFRESH == 0) {
            MalpLinks.refreshMonitor(serverLevel, pos, console);
        }
        // The counter is bumped last, so tick 0 runs both the payment and the refresh.
        console.ticks++;
    }

    @Override
    public ComputerPower power() {
        return this.power;
    }

    /// Switched off, whoever is at it leaves and its monitor goes dark.
    @Override
    public void setOn(final boolean on) {
        this.power.setOn(on);
        // Only switching off tells the links, and only on the server. Switching on changes nothing
        // there.
        if (!on && this.level instanceof final ServerLevel serverLevel) {
            MalpLinks.switchedOff(serverLevel, this.worldPosition);
        }
    }

    /// Where it stands.
    public GlobalPos console() {
        // This throws while the console is not yet in a level.
        return GlobalPos.of(Objects.requireNonNull(this.level, "level").dimension(), this.worldPosition);
    }

    /// The MALP chosen at it, kept while no one is at it so its monitor goes on showing it.
    public @Nullable UUID shown() {
        return this.shown;
    }

    public void setShown(final @Nullable UUID shown) {
        this.shown = shown;
        this.setChanged();
    }

    /// Whether its camera feed is switched on; it stays as left.
    public boolean feedOn() {
        return this.feedOn;
    }

    public void setFeedOn(final boolean feedOn) {
        this.feedOn = feedOn;
        this.setChanged();
    }

    /// Gone, whoever is at it leaves and its monitor goes dark.
    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        if (this.level instanceof final ServerLevel serverLevel) {
            MalpLinks.switchedOff(serverLevel, pos);
        }
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        this.power.save(output);
        // `shown` is written only when set. Loading reads an absent value as null, so a cleared
        // choice survives a save.
        if (this.shown != null) {
            output.store("shown", UUIDUtil.CODEC, this.shown);
        }
        output.store("feed_on", Codec.BOOL, this.feedOn);
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        this.power.load(input);
        this.shown = input.read("shown", UUIDUtil.CODEC).orElse(null);
        // An absent value means on, the same as a new console.
        this.feedOn = input.read("feed_on", Codec.BOOL).orElse(true);
    }
}
