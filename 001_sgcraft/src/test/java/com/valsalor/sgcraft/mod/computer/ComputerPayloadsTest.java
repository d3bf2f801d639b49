/*
 * Checks the dialing computer's modes and its network packets. A helper encodes a packet into a
 * fresh heap buffer and decodes it from that same buffer, so each round-trip test asserts that
 * decoding gives back an equal value. The mode test maps each computer mode, together with the
 * gate's lock-on-dial setting, to a gate dial mode and checks that serialized names lead back to
 * their modes. The refusal test writes buffers that a decoder must reject with a DecoderException.
 */
package com.valsalor.sgcraft.mod.computer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.mod.block.entity.DialingComputerBlockEntity;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/// How each mode dials, and the computer's packets on the wire.
class ComputerPayloadsTest {

    /**
     * Mixed-sign coordinates, so the position's round trip covers a negative value as well as
     * positive ones.
     */
    private static final BlockPos AT = new BlockPos(-12, 70, 345);

    /**
     * Writing and then reading the one buffer works because the reader index starts at zero and
     * moves apart from the writer index. Decoding builds a new object, so callers compare the
     * result with equals.
     */
    private static <T> T roundTrip(final StreamCodec<FriendlyByteBuf, T> codec, final T packet) {
        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, packet);
        return codec.decode(buf);
    }

    @Test
    void slowDialsInTurnFastAllAtOnceAndGateAsTheGateSays() {
        // GATE follows the flag passed in: true gives QUICK and false gives STANDARD. SLOW and
        // FAST ignore the flag, as the loop over both values shows.
        assertEquals(DialMode.QUICK, ComputerDialMode.GATE.dialMode(true));
        assertEquals(DialMode.STANDARD, ComputerDialMode.GATE.dialMode(false));
        for (final boolean locksOnDial : List.of(true, false)) {
            assertEquals(DialMode.STANDARD, ComputerDialMode.SLOW.dialMode(locksOnDial));
            assertEquals(DialMode.QUICK, ComputerDialMode.FAST.dialMode(locksOnDial));
        }
        // Every mode's serialized name must resolve back to that mode. An unknown name gives an
        // empty Optional, not an exception.
        for (final ComputerDialMode mode : ComputerDialMode.values()) {
            assertEquals(mode, ComputerDialMode.byName(mode.getSerializedName()).orElseThrow());
        }
        assertTrue(ComputerDialMode.byName("warp").isEmpty());
    }

    @Test
    void actionsSettingsAndStatusReadBackAsWritten() {
        final ComputerPayloads.Action dial = new ComputerPayloads.Action(DialerRef.of(AT), ComputerPayloads.Action.Kind.DIAL, "ABCD-EFG-HI");
        assertEquals(dial, roundTrip(ComputerPayloads.Action.CODEC, dial));
        // The ABOARD reference and an empty text check the other kind of dialer reference and an
        // empty string on the wire.
        final ComputerPayloads.Action alarm = new ComputerPayloads.Action(DialerRef.ABOARD, ComputerPayloads.Action.Kind.ALARM, "");
        assertEquals(alarm, roundTrip(ComputerPayloads.Action.CODEC, alarm));
        final ComputerPayloads.ConfigApply config = new ComputerPayloads.ConfigApply(AT, false, true);
        assertEquals(config, roundTrip(ComputerPayloads.ConfigApply.CODEC, config));
        // The two history entries differ in their flag, so both values of Dialed's boolean are
        // covered.
        final ComputerPayloads.Status status = new ComputerPayloads.Status(DialerRef.of(AT), true, ComputerDialMode.FAST, true,
                false, true, List.of(new DialingComputerBlockEntity.Dialed("ABCD-EFG", true),
                                     new DialingComputerBlockEntity.Dialed("HIJK-LMN-O", false)));
        assertEquals(status, roundTrip(ComputerPayloads.Status.CODEC, status));
    }

    @Test
    void unknownActionsAndHistoriesLongerThanAComputerKeepsAreRefused() {
        // Builds an Action by hand: the reference, then a kind index equal to the number of kinds,
        // one past the last valid ordinal, then an empty text capped at MAX_TEXT.
        final FriendlyByteBuf action = new FriendlyByteBuf(Unpooled.buffer());
        DialerRef.ABOARD.write(action);
        action.writeVarInt(ComputerPayloads.Action.Kind.values().length);
        action.writeUtf("", ComputerPayloads.MAX_TEXT);
        assertThrows(DecoderException.class, () -> ComputerPayloads.Action.CODEC.decode(action));

        final List<DialingComputerBlockEntity.Dialed> history = new ArrayList<>();
        // Runs HISTORY + 1 times, because i goes from 0 up to HISTORY inclusive, so the list holds
        // one entry more than the cap.
        for (int i = 0; i <= DialingComputerBlockEntity.HISTORY; i++) {
            history.add(new DialingComputerBlockEntity.Dialed("ADDRESS" + i, true));
        }
        final FriendlyByteBuf status = new FriendlyByteBuf(Unpooled.buffer());
        // Status's own write accepts the over-long history without throwing, so the limit is
        // enforced only when decoding.
        new ComputerPayloads.Status(DialerRef.of(AT), true, ComputerDialMode.GATE, false, false, false, history).write(status);
        assertThrows(DecoderException.class, () -> ComputerPayloads.Status.CODEC.decode(status));
    }
}
