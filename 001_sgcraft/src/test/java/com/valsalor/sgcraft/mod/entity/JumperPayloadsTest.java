/*
 * Checks that the jumper's two network payloads come back unchanged after a write and a read
 * through their stream codecs, and that decoding refuses a button index past the enum. The
 * round-trip helper writes into a fresh buffer and reads from that same buffer, so each check only
 * passes if the codec reads exactly what it wrote.
 */
package com.valsalor.sgcraft.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/// The jumper's keys on the wire.
class JumperPayloadsTest {

    /**
     * Decoding reads from where encoding began, because the buffer's reader index stays at the
     * start while the writer index moves on.
     */
    private static <T> T roundTrip(final StreamCodec<FriendlyByteBuf, T> codec, final T packet) {
        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, packet);
        return codec.decode(buf);
    }

    @Test
    void everyButtonAndATargetReadBackAsWritten() {
        for (final PuddleJumperEntity.Button button : PuddleJumperEntity.Button.values()) {
            final JumperPayloads.Press press = new JumperPayloads.Press(button);
            assertEquals(press, roundTrip(JumperPayloads.Press.CODEC, press));
        }
        // A negative value and a large one are both tried, so the codec has to keep the sign and
        // more than a byte's range.
        assertEquals(new JumperPayloads.Launch(-1), roundTrip(JumperPayloads.Launch.CODEC, new JumperPayloads.Launch(-1)));
        assertEquals(new JumperPayloads.Launch(4711), roundTrip(JumperPayloads.Launch.CODEC, new JumperPayloads.Launch(4711)));
    }

    @Test
    void aButtonThereIsntIsRefused() {
        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The enum's length is one past its last valid ordinal: with N buttons the valid indices
        // are 0 to N-1, so N has to raise a DecoderException.
        buf.writeVarInt(PuddleJumperEntity.Button.values().length);
        assertThrows(DecoderException.class, () -> JumperPayloads.Press.CODEC.decode(buf));
    }
}
