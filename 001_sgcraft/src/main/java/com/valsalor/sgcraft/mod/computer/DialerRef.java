package com.valsalor.sgcraft.mod.computer;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/// Which dialing computer a player's action is for: the one standing at a block, or the one aboard the ship the
/// player rides.
public sealed interface DialerRef {

    /// The computer aboard the player's ship.
    DialerRef ABOARD = new Aboard();

    /// The computer with a part at `pos`.
    static DialerRef of(final BlockPos pos) {
        // An immutable copy, so a mutable position changed later cannot move the reference.
        return new At(pos.immutable());
    }

    /// @throws DecoderException for a kind of reference there isn't
    static DialerRef read(final FriendlyByteBuf buf) {
        // The tag byte is 0 for aboard and 1 for a position, and must match what each write puts
        // first.
        return switch (buf.readByte()) {
            case 0 -> ABOARD;
            // The position comes from the client; the receiver checks that it is loaded and within
            // reach.
            case 1 -> new At(BlockPos.of(buf.readLong()));
            default -> throw new DecoderException("Not a dialing computer reference");
        };
    }

    void write(FriendlyByteBuf buf);

    /// The computer standing at a block.
    record At(BlockPos pos) implements DialerRef {

        @Override
        public void write(final FriendlyByteBuf buf) {
            buf.writeByte(1);
            buf.writeLong(this.pos.asLong());
        }
    }

    /// The computer aboard the player's ship.
    record Aboard() implements DialerRef {

        @Override
        public void write(final FriendlyByteBuf buf) {
            buf.writeByte(0);
        }
    }
}
