package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.address.Symbol;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/// What a gate shows of a dial: its phase, whether it dialed or is being dialed, the symbols of the other end's
/// address (none when that gate hides its address, though their number still shows) and how many have locked.
public record DialView(DialPhase phase, boolean initiator, List<Symbol> symbols, int length, int engaged,
                       boolean addressHidden) {

    public static final DialView IDLE = new DialView(DialPhase.IDLE, false, List.of(), 0, 0, false);

    public static final Codec<DialView> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.xmap(DialPhase::valueOf, DialPhase::name).fieldOf("phase").forGetter(DialView::phase),
            Codec.BOOL.fieldOf("initiator").forGetter(DialView::initiator),
            Symbol.CODEC.listOf().fieldOf("symbols").forGetter(DialView::symbols),
            Codec.intRange(0, Address.MAX_SIZE).fieldOf("length").forGetter(DialView::length),
            Codec.intRange(0, Address.MAX_SIZE).fieldOf("engaged").forGetter(DialView::engaged),
            Codec.BOOL.fieldOf("hidden").forGetter(DialView::addressHidden)
    ).apply(instance, DialView::new));

    public DialView {
        // Copied so the record holds an unmodifiable list whatever the caller passes.
        symbols = List.copyOf(symbols);
    }

    /// The view of a dial of `address`, which is hidden or not.
    public static DialView of(final DialPhase phase, final boolean initiator, final Address address, final int engaged,
                              final boolean hidden) {
        // The length comes from the address even when hidden, so the count still shows.
        return new DialView(phase, initiator, hidden ? List.of() : address.symbols(), address.size(), engaged, hidden);
    }

    public boolean active() {
        return this.phase != DialPhase.IDLE;
    }

    /// The symbols shown, as an address is written; empty when none are.
    public String address() {
        // Gives "" whenever Address.of makes no address of the symbols shown.
        return Address.of(this.symbols).map(Address::toString).orElse("");
    }

    public DialView withPhase(final DialPhase phase) {
        return new DialView(phase, this.initiator, this.symbols, this.length, this.engaged, this.addressHidden);
    }

    public DialView withEngaged(final int engaged) {
        return new DialView(this.phase, this.initiator, this.symbols, this.length, engaged, this.addressHidden);
    }
}
