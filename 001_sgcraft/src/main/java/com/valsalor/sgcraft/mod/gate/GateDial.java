package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.address.Symbol;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.mod.energy.DialCosts;
import com.valsalor.sgcraft.mod.sound.SGSounds;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/// A dial under way, shared by the gate dialing and the gate dialed: each gate's chevrons lock on their ticks, the
/// dialing gate paying for each of its own as it locks; once the last has locked and the opening is paid for, the
/// wormhole opens.
final class GateDial {

    /// On a quick dial the gate dialed locks a chevron every so many ticks.
    static final int QUICK_TICKS = 8;
    /// A standard dial holds the ring still this long while a chevron locks.
    static final int LOCK_TICKS = 6;
    /// The pause between the last chevron and the wormhole.
    static final int OPEN_DELAY = 10;

    private final SGStargate dialer;
    private final SGStargate target;
    private final Address address;
    private final Schedule schedule;
    private final DialCosts.Bill bill;
    private final CompletableFuture<DialResult> future = new CompletableFuture<>();
    private int tick;
    private int dialerEngaged;
    private int targetEngaged;

    GateDial(final SGStargate dialer, final SGStargate target, final Address address, final Schedule schedule,
             final DialCosts.Bill bill) {
        this.dialer = dialer;
        this.target = target;
        this.address = address;
        this.schedule = schedule;
        this.bill = bill;
    }

    SGStargate dialer() {
        return this.dialer;
    }

    CompletableFuture<DialResult> future() {
        return this.future;
    }

    /// Runs on the dialing gate's tick.
    void tick() {
        // A target that no longer exists cancels the dial before anything more is paid.
        if (!this.target.exists()) {
            this.fail(DialResult.CANCELED);
            return;
        }
        // The first tick counts as 1, and every scheduled tick is compared with `>=`. A quick
        // dial's dialer ticks are all 1, so all its chevrons lock on the first tick.
        this.tick++;
        // Several chevrons can lock in one tick. Each is paid before it shows, and a failed
        // payment ends the dial; chevrons already paid for stay paid.
        while (this.dialerEngaged < this.schedule.dialer().length && this.tick >= this.schedule.dialer()[this.dialerEngaged]) {
            if (!this.dialer.pay(this.bill.chevron())) {
                this.fail(DialResult.NOT_ENOUGH_ENERGY);
                return;
            }
            this.dialerEngaged++;
            this.dialer.show(this.dialer.view().withEngaged(this.dialerEngaged));
            this.dialer.play(SGSounds.CHEVRON_LOCK);
        }
        // The target's chevrons cost the dialing gate nothing.
        while (this.targetEngaged < this.schedule.target().length && this.tick >= this.schedule.target()[this.targetEngaged]) {
            this.targetEngaged++;
            this.target.show(this.target.view().withEngaged(this.targetEngaged));
            this.target.play(SGSounds.CHEVRON_LOCK);
        }
        // The opening is paid for apart from the chevrons. Both gates learn of the connection
        // before it opens, and the future goes with the connection.
        if (this.tick >= this.schedule.open()) {
            if (!this.dialer.pay(this.bill.open())) {
                this.fail(DialResult.NOT_ENOUGH_ENERGY);
                return;
            }
            final SGConnection opened = new SGConnection(this.dialer, this.target, this.address, this.bill, this.future);
            this.dialer.dialEnded(opened);
            this.target.dialEnded(opened);
            opened.open();
        }
    }

    /// Ends the dial without a wormhole.
    void fail(final DialResult result) {
        // Both gates are released before the future completes.
        this.dialer.dialEnded(null);
        this.target.dialEnded(null);
        this.dialer.play(SGSounds.DIAL_FAIL);
        this.dialer.log("{}'s dial of {} ended: {}", this.dialer.position(), this.address, result);
        this.future.complete(result);
    }

    /// The ticks, counted from the dial, at which each chevron locks on the dialing gate and on the gate dialed, and
    /// the wormhole opens.
    record Schedule(int[] dialer, int[] target, int open) {

        /// The schedule of a dial of `symbols` from a gate dialing in `style`, its ring at `ringAngle` and turning at
        /// `speed` times its usual speed. A standard dial turns each symbol to the top, holds the ring still while
        /// both gates lock its chevron, and turns on; a quick one locks the dialing gate's chevrons at once and the
        /// far gate's in turn. An Ori dial keeps its rhythm, waiting longer for a gate in another world.
        static Schedule of(final DialStyle style, final double ringAngle, final double speed, final List<Symbol> symbols,
                           final DialMode mode, final boolean sameWorld) {
            final int count = symbols.size();
            if (style == DialStyle.ORI) {
                // Both gates lock on the same ticks.
                final int[] locks = OriGate.lockTicks(count, sameWorld ? OriGate.SYNC_NEAR : OriGate.SYNC_FAR);
                return new Schedule(locks, locks, OriGate.WHOOSH);
            }
            final int[] locks = new int[count];
            if (mode == DialMode.QUICK) {
                final int[] dialer = new int[count];
                Arrays.fill(dialer, 1);
                for (int index = 0; index < count; index++) {
                    // The target's locks fall at 9, 17, 25 and so on. With 7 symbols the last is
                    // at 57 and the wormhole opens at 67.
                    locks[index] = 1 + (index + 1) * QUICK_TICKS;
                }
                // `symbols` must not be empty, since `locks[count - 1]` is read.
                return new Schedule(dialer, locks, locks[count - 1] + OPEN_DELAY);
            }
            double angle = ringAngle;
            int now = 0;
            for (int index = 0; index < count; index++) {
                final double to = style.position(symbols.get(index));
                // Each lock follows the turn from the last symbol, and the ring is held for
                // LOCK_TICKS after it. With turns of 20 and 30 ticks, the locks fall at 20 and 56
                // and the wormhole opens at 66.
                now += DialStyle.turnTicks(angle, to, speed);
                locks[index] = now;
                now += LOCK_TICKS;
                angle = to;
            }
            return new Schedule(locks, locks, locks[count - 1] + OPEN_DELAY);
        }
    }
}
