/*
 * Round-trips each remote view packet through its codec and checks that oversize or malformed ones
 * are refused. roundTrip encodes into a fresh buffer, decodes, requires every byte to be consumed
 * and hands back the decoded packet. Packets that carry arrays can then be compared field by field
 * instead of by record equality.
 */
package com.valsalor.sgcraft.mod.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/// A view's packets read back as written, and packets too big or of the wrong shape are refused.
class RemoteViewPacketsTest {

    /**
     * Returning the decoded value matters for Sections and Heights, because a record's equals
     * compares array components by reference, so even a correct round trip would compare unequal.
     */
    private static <T> T roundTrip(final StreamCodec<FriendlyByteBuf, T> codec, final T packet) {
        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, packet);
        final T read = codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        return read;
    }

    @Test
    void packetsReadBackAsWritten() {
        // The null third component checks that the codec writes and reads an absent value.
        final RemoteViewPackets.Begin own = new RemoteViewPackets.Begin(3, Identifier.fromNamespaceAndPath("minecraft", "the_nether"),
                                                                       null, 0, 256, false);
        assertEquals(own, roundTrip(RemoteViewPackets.Begin.CODEC, own));
        final RemoteViewPackets.Own onMonitor = new RemoteViewPackets.Own(3, new BlockPos(-40, 70, 1200));
        assertEquals(onMonitor, roundTrip(RemoteViewPackets.Own.CODEC, onMonitor));
        final RemoteViewPackets.Frame frame = new RemoteViewPackets.Frame(3, new Vec3(1.5, 70.25, -3.0), 180.0F, -12.5F, true);
        assertEquals(frame, roundTrip(RemoteViewPackets.Frame.CODEC, frame));

        // One section with three data bytes, and a forgotten set holding a negative key.
        final RemoteViewPackets.Sections sections = roundTrip(RemoteViewPackets.Sections.CODEC, new RemoteViewPackets.Sections(
                3, List.of(new RemoteViewPackets.Section(42L, new byte[] {1, 2, 3})), LongSet.of(5L, -9L)));
        assertEquals(42L, sections.sections().getFirst().pos());
        assertArrayEquals(new byte[] {1, 2, 3}, sections.sections().getFirst().data());
        assertEquals(LongSet.of(5L, -9L), sections.forgotten());

        // A full-length column array with one negative value away from the start, so a codec that
        // dropped signs or cut the array short would not read it back.
        final int[] columns = new int[RemoteViewPackets.COLUMNS];
        columns[137] = -12;
        final RemoteViewPackets.Heights heights = roundTrip(RemoteViewPackets.Heights.CODEC,
                new RemoteViewPackets.Heights(3, List.of(new RemoteViewPackets.RainHeights(11L, columns))));
        assertArrayEquals(columns, heights.chunks().getFirst().heights());
    }

    @Test
    void sectionsPastTheLimitAndHeightsOfTheWrongCountAreRefused() {
        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Each array is one byte over half the limit, so either alone fits but together they
        // exceed it by two bytes. write accepts this, and only decoding refuses, with a message
        // mentioning bytes.
        final byte[] half = new byte[RemoteViewPackets.MAX_SECTION_BYTES / 2 + 1];
        new RemoteViewPackets.Sections(0, List.of(new RemoteViewPackets.Section(1L, half), new RemoteViewPackets.Section(2L, half)),
                                       LongSet.of()).write(buf);
        assertTrue(assertThrows(DecoderException.class, () -> RemoteViewPackets.Sections.CODEC.decode(buf)).getMessage()
                .contains("bytes"));
        // Sixteen heights is not the count the record requires, so construction throws before
        // anything is encoded.
        assertThrows(IllegalArgumentException.class, () -> new RemoteViewPackets.RainHeights(0L, new int[16]));
    }
}
