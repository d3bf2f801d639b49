package com.valsalor.sgcraft.mod.malp;

import net.minecraft.network.FriendlyByteBuf;

import io.netty.handler.codec.DecoderException;

/// What a console or tablet shows of the MALP it links to: its name, the energy in its battery, whether it has the
/// power to run and needs any, whether its lamp is lit, and how the signal reaches it.
public record MalpReadout(String name, double energy, boolean powered, boolean powerRequired, boolean lamp,
                          MalpSignal.Kind signal) {

    public MalpReadout(final FriendlyByteBuf buf) {
        // Fields are read in the order write puts them.
        this(buf.readUtf(MalpPayloads.MAX_NAME), buf.readDouble(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
             MalpPayloads.readEnum(buf, MalpSignal.Kind.values()));
        // The check runs once the record is built, so negative, NaN or infinite energy throws from
        // this constructor and yields no readout.
        if (!Double.isFinite(this.energy) || this.energy < 0.0) {
            throw new DecoderException("Not an amount of energy: " + this.energy);
        }
    }

    public void write(final FriendlyByteBuf buf) {
        buf.writeUtf(this.name, MalpPayloads.MAX_NAME);
        buf.writeDouble(this.energy);
        buf.writeBoolean(this.powered);
        buf.writeBoolean(this.powerRequired);
        buf.writeBoolean(this.lamp);
        buf.writeVarInt(this.signal.ordinal());
    }
}
