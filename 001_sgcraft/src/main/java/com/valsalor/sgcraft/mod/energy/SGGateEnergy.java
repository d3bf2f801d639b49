package com.valsalor.sgcraft.mod.energy;

import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.api.energy.EnergySourceProvider;
import com.valsalor.sgcraft.api.energy.GateEnergy;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateProperty;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.GlobalPos;

/// A gate's energy: what it stores itself, up to its [GateProperties#ENERGY_CAPACITY], and the sources around it
/// that the `energy_source_provider` registry finds (DHDs, power units, generators, ZPMs). Paying takes from the
/// store first, then from the nearest sources.
public final class SGGateEnergy implements GateEnergy {

    private final Stargate gate;
    private final Function<Stargate, List<EnergySource>> sources;
    private final Runnable changed;
    /**
     * Never negative. The constructor clamps it, and pay only adds to it or takes at most what it
     * holds.
     */
    private long stored;

    /// The energy of `gate`, holding `stored`; `changed` runs whenever the store changes, so it is saved.
    public SGGateEnergy(final Stargate gate, final long stored, final Runnable changed) {
        // The sources come from the running server's registries. Without a server there are none.
        this(gate, SGGateEnergy::registeredSources, stored, changed);
    }

    SGGateEnergy(final Stargate gate, final Function<Stargate, List<EnergySource>> sources, final long stored,
                 final Runnable changed) {
        this.gate = gate;
        this.sources = sources;
        this.stored = Math.max(0L, stored);
        this.changed = changed;
    }

    @Override
    public long stored() {
        return this.stored;
    }

    /// The most the gate stores itself.
    public long capacity() {
        return this.gate.get(GateProperties.ENERGY_CAPACITY).orElse(0L);
    }

    @Override
    public long insert(final long amount, final boolean simulate) {
        // If the capacity is below the store, the difference is negative and the max takes
        // nothing.
        final long taken = Math.max(0L, Math.min(amount, this.capacity() - this.stored));
        if (!simulate && taken > 0L) {
            this.stored += taken;
            this.changed.run();
        }
        return taken;
    }

    /// What the gate could pay now: its store and every source.
    public long available() {
        long total = this.stored;
        for (final EnergySource source : this.sources()) {
            // Negative offers count as 0. The sum saturates rather than wrapping negative when
            // many large sources are added.
            total = saturatedAdd(total, Math.max(0L, source.available()));
        }
        return total;
    }

    /// Pays `amount` from the store, then from the nearest sources; all or nothing. A source giving less than it
    /// offered can leave the gate short: then what was drawn stays in the store and nothing is paid.
    public boolean pay(final long amount) {
        if (amount <= 0L) {
            return true;
        }
        // Fetched once, so the check and the draws see the same sources in the same order.
        final List<EnergySource> sources = this.sources();
        long offered = this.stored;
        for (final EnergySource source : sources) {
            offered = saturatedAdd(offered, Math.max(0L, source.available()));
        }
        // When the offers fall short, nothing has been drawn and the store is left as it was.
        if (offered < amount) {
            return false;
        }
        // The store is charged only after the draws succeed. On a short pay the store keeps all it
        // had.
        final long fromStore = Math.min(this.stored, amount);
        long drawn = 0L;
        for (final EnergySource source : sources) {
            if (fromStore + drawn >= amount) {
                break;
            }
            // Paying 500 with 200 stored asks the nearest source for 300, and then the next source
            // for whatever it fell short.
            drawn += draw(source, amount - fromStore - drawn);
        }
        if (fromStore + drawn < amount) {
            // Drawn energy can't go back to its sources, so a short pay adds it to the store.
            this.stored += drawn;
        } else {
            this.stored -= fromStore;
        }
        // Runs on a short pay too, since the store has then grown.
        this.changed.run();
        return fromStore + drawn >= amount;
    }

    /// The gate's sources, nearest first; those without a place last, in the providers' order.
    public List<EnergySource> sources() {
        final GlobalPos at = this.gate.position();
        final List<EnergySource> found = new ArrayList<>(this.sources.apply(this.gate));
        // Sources with no position or in another world (infinite distance) sort last. List.sort is
        // stable, so ties keep the providers' order.
        found.sort(Comparator.comparingDouble(source -> source.position().map(pos -> distance(at, pos))
                .orElse(Double.POSITIVE_INFINITY)));
        return found;
    }

    /// What dialing a gate at `target` with an address of `symbols` symbols costs this gate: nothing when it needs
    /// no power, and nothing for each of its costs switched off.
    public DialCosts.Bill bill(final int symbols, final GlobalPos target) {
        // A gate with no REQUIRES_POWER value needs power (see [#flag]).
        if (!this.flag(GateProperties.REQUIRES_POWER)) {
            return DialCosts.Bill.FREE;
        }
        final SGConfig config = SGServer.current().map(SGServer::config).orElse(SGConfig.DEFAULTS);
        // Another world uses a fixed distance rather than distance()'s infinity, which keeps the
        // factor finite.
        final double distance = target.dimension().equals(this.gate.position().dimension())
                ? distance(this.gate.position(), target) : DialCosts.OTHER_WORLD_DISTANCE;
        final double factor = DialCosts.distanceFactor(distance,
                this.gate.get(GateProperties.DISTANCE_FACTOR_MULTIPLIER).orElse(1.0));
        final DialCosts.Bill full = config.dialCosts().bill(this.gate.size(), factor,
                                                             DialCosts.symbolMultiplier(symbols, config));
        return new DialCosts.Bill(this.flag(GateProperties.CHEVRON_COST_ENABLED) ? full.chevron() : 0L,
                                  this.flag(GateProperties.OPEN_COST_ENABLED) ? full.open() : 0L,
                                  this.flag(GateProperties.TICK_COST_ENABLED) ? full.tick() : 0L);
    }

    /// Every source the registered providers find for the gate.
    private static List<EnergySource> registeredSources(final Stargate gate) {
        final List<EnergySource> found = new ArrayList<>();
        SGServer.current().ifPresent(server -> server.server().registryAccess()
                .lookupOrThrow(SGCraftRegistries.ENERGY_SOURCE_PROVIDER).stream()
                .map((EnergySourceProvider provider) -> provider.sourcesFor(gate))
                .forEach(found::addAll));
        return found;
    }

    private boolean flag(final GateProperty<Boolean> property) {
        // An absent property counts as true.
        return this.gate.get(property).orElse(true);
    }

    /// Draws up to `amount` from `source`, an int's worth at a time.
    private static long draw(final EnergySource source, final long amount) {
        long drawn = 0L;
        while (drawn < amount) {
            // Draws an int's worth at a time. A source giving 0 or less ends the loop, so it can't
            // spin.
            final int given = source.draw((int) Math.min(Integer.MAX_VALUE, amount - drawn), false);
            if (given <= 0) {
                break;
            }
            drawn += given;
        }
        return drawn;
    }

    /// Blocks between two places; endless between worlds.
    static double distance(final GlobalPos a, final GlobalPos b) {
        if (!a.dimension().equals(b.dimension())) {
            return Double.POSITIVE_INFINITY;
        }
        final double x = a.pos().getX() - b.pos().getX();
        final double y = a.pos().getY() - b.pos().getY();
        final double z = a.pos().getZ() - b.pos().getZ();
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static long saturatedAdd(final long a, final long b) {
        final long sum = a + b;
        // Overflow occurred exactly when both operands differ in sign from the sum. Here both are
        // non-negative, so only upward overflow occurs, and it yields Long.MAX_VALUE.
        return ((a ^ sum) & (b ^ sum)) < 0L ? Long.MAX_VALUE : sum;
    }
}
