package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.access.GateRight;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.event.gate.ConnectionEvent;
import com.valsalor.sgcraft.api.gate.Connection;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.mod.energy.DialCosts;
import com.valsalor.sgcraft.mod.sound.SGSounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/// A wormhole between two gates. It forms with the kawoosh, then stays open while the dialing gate pays for each
/// tick, up to the dialing gate's open time, carrying what enters the dialing gate (and, where neither end keeps
/// travel one way, the other) to the far gate and holding the chunks around both ends loaded. A storm or a broken
/// gate can send it to another gate.
public final class SGConnection implements Connection {

    /// How long the kawoosh lasts before the wormhole settles.
    static final int KAWOOSH_TICKS = 20;
    /// The horizon's light changes this often.
    private static final int WAVER_TICKS = 4;
    /// How often the chunks around both gates are held loaded anew; a portal's hold lasts longer than this.
    private static final int HOLD_TICKS = 100;

    private final SGStargate dialer;
    private final Address address;
    private final DialCosts.Bill bill;
    private final CompletableFuture<DialResult> dialed;
    private final GateTravel travel = new GateTravel(this);
    private SGStargate target;
    /**
     * Counts down from KAWOOSH_TICKS. `ticksOpen` only starts once it reaches zero.
     */
    private int kawoosh = KAWOOSH_TICKS;
    private int ticksOpen;
    private boolean closed;

    SGConnection(final SGStargate dialer, final SGStargate target, final Address address, final DialCosts.Bill bill,
                 final CompletableFuture<DialResult> dialed) {
        this.dialer = dialer;
        this.target = target;
        this.address = address;
        this.bill = bill;
        this.dialed = dialed;
    }

    @Override
    public SGStargate dialer() {
        return this.dialer;
    }

    @Override
    public SGStargate target() {
        return this.target;
    }

    @Override
    public int ticksOpen() {
        return this.ticksOpen;
    }

    /// Whether the kawoosh is over and the wormhole open.
    public boolean stable() {
        // False during the kawoosh and for good once closed.
        return this.kawoosh == 0 && !this.closed;
    }

    /// Whether things go through from the far end too: only when neither end keeps travel one way.
    boolean twoWay() {
        // One-way unless set: both ends must set it false for two-way travel.
        return !this.dialer.get(GateProperties.ONE_WAY_TRAVEL).orElse(true)
               && !this.target.get(GateProperties.ONE_WAY_TRAVEL).orElse(true);
    }

    /// The wormhole forms: both horizons burst out of their gates.
    void open() {
        // Tickets go in before the kawoosh, so both ends are loaded as it forms.
        this.holdChunks();
        for (final SGStargate gate : new SGStargate[] {this.dialer, this.target}) {
            gate.joined(this);
            gate.show(gate.view().withPhase(DialPhase.OPENING));
            gate.play(SGSounds.GATE_OPEN);
            // On unless turned off. Only where the gate's level is loaded.
            if (gate.get(GateProperties.OPENING_DAMAGE).orElse(true)) {
                gate.gates().loaded(gate).ifPresent(level -> GateWorld.kawoosh(level, gate));
            }
        }
    }

    /// Runs on the dialing gate's tick.
    void tick() {
        // During the kawoosh nothing is paid or carried. On its last tick both gates connect,
        // listeners hear and the dial completes; travel starts the next tick.
        if (this.kawoosh > 0) {
            if (--this.kawoosh == 0) {
                this.dialer.show(this.dialer.view().withPhase(DialPhase.CONNECTED));
                this.target.show(this.target.view().withPhase(DialPhase.CONNECTED));
                this.dialer.log("{} connected to {}", this.dialer.position(), this.target.position());
                this.dialer.gates().events().post(new ConnectionEvent.Open(this));
                this.dialed.complete(DialResult.CONNECTED);
            }
            return;
        }
        this.ticksOpen++;
        // A limit of 0 or less means no limit. The tick is paid before the limit is checked, e.g.
        // with a limit of 100 the gate pays for tick 100, then closes.
        final int limit = this.dialer.get(GateProperties.OPEN_TICKS).orElse(0);
        if (!this.dialer.pay(this.bill.tick()) || limit > 0 && this.ticksOpen >= limit) {
            this.close();
            return;
        }
        this.travel.carry();
        GateFluids.flow(this);
        // Every 100 open ticks the tickets go in again, before the last ones run out.
        if (this.ticksOpen % HOLD_TICKS == 0) {
            this.holdChunks();
        }
        // Every 4 ticks both ends redraw, drawing a new light level.
        if (this.ticksOpen % WAVER_TICKS == 0) {
            this.dialer.redraw();
            this.target.redraw();
        }
    }

    /// Keeps the chunks around both ends loaded, as far as the server's settings say, for a while longer.
    private void holdChunks() {
        final int range = this.dialer.gates().config().gates().chunkLoadingRange();
        // A range of 0 or less holds no chunks. An unloaded world is skipped.
        if (range <= 0) {
            return;
        }
        for (final SGStargate gate : new SGStargate[] {this.dialer, this.target}) {
            final ServerLevel level = gate.gates().level(gate.position().dimension());
            if (level != null) {
                level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, ChunkPos.containing(gate.position().pos()), range);
            }
        }
    }

    /// Closes it on request, unless a listener keeps it open.
    boolean disconnect() {
        if (this.dialer.gates().events().post(new ConnectionEvent.Disconnect(this)).isCanceled()) {
            return false;
        }
        this.close();
        return true;
    }

    /// Sends the wormhole on to `to`, which takes the far end at once; the gate it leaves closes. Refused when `to`
    /// can't take it, the cause may not use the dialing gate, or a listener keeps the wormhole where it is.
    public boolean reroute(final SGStargate to, final Cause cause) {
        // Besides being idle and existing, the new end must connect both ways with the dialing
        // gate's type, as a dial would require.
        if (this.closed || to == this.dialer || to == this.target || !to.exists() || to.state() != GateState.IDLE
            || !this.dialer.type().value().connectsTo(to.type().value())
            || !to.type().value().connectsTo(this.dialer.type().value())
            || !this.dialer.access().allows(cause, GateRight.USE)) {
            return false;
        }
        if (this.dialer.gates().events().post(new ConnectionEvent.Disconnect(this)).isCanceled()) {
            return false;
        }
        // The old end leaves before the new one joins, so it fades while `to` takes the wormhole
        // at once.
        final SGStargate left = this.target;
        this.target = to;
        left.left();
        to.joined(this);
        this.holdChunks();
        // The dialing gate's address as `to`'s world names it, else the address first dialed.
        final Address caller = to.gates().addressing().addressOf(this.dialer.position(), to.position().dimension())
                .orElse(this.address);
        // Mid-kawoosh the new end shows it forming. The address is hidden where the dialing gate
        // keeps it unseen.
        to.show(DialView.of(this.stable() ? DialPhase.CONNECTED : DialPhase.OPENING, false, caller, caller.size(),
                            !this.dialer.get(GateProperties.ADDRESS_VISIBLE).orElse(true)));
        this.dialer.log("{}'s wormhole went from {} to {}", this.dialer.position(), left.position(), to.position());
        return true;
    }

    /// Ends the wormhole; both gates fade.
    void close() {
        // Closing twice does nothing. A dial that already completed as connected keeps that
        // result, as a finished future ignores later completion.
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.dialer.left();
        this.target.left();
        this.dialer.log("{}'s wormhole to {} closed after {} ticks", this.dialer.position(), this.target.position(),
                        this.ticksOpen);
        this.dialed.complete(DialResult.CANCELED);
    }

    /// The end of the wormhole `gate` isn't.
    SGStargate other(final SGStargate gate) {
        // Any gate but the dialer, even one that is neither end, gets the target.
        return gate == this.dialer ? this.target : this.dialer;
    }
}
