package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.mod.energy.DialCosts;
import com.valsalor.sgcraft.mod.sound.SGSounds;

import java.util.concurrent.CompletableFuture;

/// A dial under way, shared by the gate dialing and the gate dialed: the chevrons lock on their ticks, on both
/// gates in turn, the dialing gate paying for each as it locks; once the last has locked and the opening is paid
/// for, the wormhole opens.
final class GateDial {

    /// A quick dial locks a chevron every so many ticks.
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
    private int engaged;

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
        if (!this.target.exists()) {
            this.fail(DialResult.CANCELED);
            return;
        }
        this.tick++;
        while (this.engaged < this.schedule.locks().length && this.tick >= this.schedule.locks()[this.engaged]) {
            if (!this.dialer.pay(this.bill.chevron())) {
                this.fail(DialResult.NOT_ENOUGH_ENERGY);
                return;
            }
            this.engaged++;
            for (final SGStargate gate : new SGStargate[] {this.dialer, this.target}) {
                gate.show(gate.view().withEngaged(this.engaged));
                gate.play(SGSounds.CHEVRON_LOCK);
            }
        }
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
        this.dialer.dialEnded(null);
        this.target.dialEnded(null);
        this.dialer.play(SGSounds.DIAL_FAIL);
        this.dialer.log("{}'s dial of {} ended: {}", this.dialer.position(), this.address, result);
        this.future.complete(result);
    }

    /// The ticks, counted from the dial, at which each chevron locks and the wormhole opens.
    record Schedule(int[] locks, int open) {
    }
}
