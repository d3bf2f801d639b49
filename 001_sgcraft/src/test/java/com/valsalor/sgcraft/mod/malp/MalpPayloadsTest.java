/*
 * Checks the MALP payload codecs in two ways. Each payload here is encoded into a fresh buffer and
 * must decode to an equal value with no bytes left over. Buffers written by hand with one bad
 * field must make the matching buffer-reading constructor throw DecoderException. Every check gets
 * its own unpooled FriendlyByteBuf, so no bytes carry over from one check to the next.
 */
package com.valsalor.sgcraft.mod.malp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class MalpPayloadsTest {

    private static final UUID MALP = UUID.fromString("5a1c0de0-0000-4000-8000-000000000002");

    /**
     * The equality check alone would pass a decoder that stops short of what encode wrote. The
     * empty-buffer check after it catches bytes left unread.
     */
    private static <T> void assertRoundTrip(final StreamCodec<FriendlyByteBuf, T> codec, final T value) {
        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        assertEquals(value, codec.decode(buf));
        assertEquals(0, buf.readableBytes());
    }

    /**
     * `written` lays out the bytes, often through a payload's own write method so that only one
     * field is bad. `reader` is the decoding constructor under test. A normal return or any other
     * exception type fails the test.
     */
    private static void assertRefused(final Consumer<FriendlyByteBuf> written, final Function<FriendlyByteBuf, ?> reader) {
        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        written.accept(buf);
        assertThrows(DecoderException.class, () -> reader.apply(buf));
    }

    @Test
    void payloadsComeBackAsSent() {
        assertRoundTrip(MalpPayloads.Drive.CODEC, new MalpPayloads.Drive(1.0F, -0.5F, 20.0F, -10.0F));
        // The one-argument factory here and the two-argument constructor below, with a UUID
        // present, must both round-trip through the same codec.
        assertRoundTrip(MalpPayloads.ConsoleAction.CODEC, MalpPayloads.ConsoleAction.of(MalpPayloads.ConsoleAction.Kind.LAMP));
        assertRoundTrip(MalpPayloads.ConsoleAction.CODEC,
                        new MalpPayloads.ConsoleAction(MalpPayloads.ConsoleAction.Kind.SELECT, Optional.of(MALP)));
        assertRoundTrip(MalpPayloads.ConfigApply.CODEC, new MalpPayloads.ConfigApply(MALP, true, new MalpOptions(false)));
        // The four-argument form adds an optional name, so the codec must also carry that trailing
        // Optional.
        assertRoundTrip(MalpPayloads.ConfigApply.CODEC,
                        new MalpPayloads.ConfigApply(MALP, false, MalpOptions.DEFAULTS, Optional.of("Rover")));
        assertRoundTrip(MalpPayloads.ConfigUnpair.CODEC, new MalpPayloads.ConfigUnpair(MALP));
        assertRoundTrip(MalpPayloads.ConfigOpen.CODEC, new MalpPayloads.ConfigOpen(MALP, "MALP-5A1C", MalpOptions.DEFAULTS, true));
        // The shared CLOSED instance is checked first. Then comes a status with every Optional
        // present and one paired entry.
        assertRoundTrip(MalpPayloads.Status.CODEC, MalpPayloads.Status.CLOSED);
        assertRoundTrip(MalpPayloads.Status.CODEC, new MalpPayloads.Status(
                Optional.of(MalpPayloads.Feed.NO_POWER), true, List.of(new MalpPayloads.Paired(MALP, "Rover")), Optional.of(MALP),
                Optional.of(new MalpReadout("Rover", 12.5, false, true, true, MalpSignal.Kind.RELAYED))));
    }

    @Test
    void malformedPayloadsAreRefused() {
        // The payload's own write accepts NaN, since the consumer must not throw, so the refusal
        // has to come from the reading side.
        assertRefused(buf -> new MalpPayloads.Drive(Float.NaN, 0.0F, 0.0F, 0.0F).write(buf), MalpPayloads.Drive::new);
        // Kind indices run from 0 to values().length − 1. Writing values().length puts an index
        // one past the last kind, followed by a false flag.
        assertRefused(buf -> buf.writeVarInt(MalpPayloads.ConsoleAction.Kind.values().length).writeBoolean(false),
                      MalpPayloads.ConsoleAction::new);
        // The bytes are a UUID written by ConfigUnpair, a false flag, a JSON options string whose
        // power_required is a number, and another false flag. ConfigApply's reader must reject
        // them.
        assertRefused(buf -> {
            new MalpPayloads.ConfigUnpair(MALP).write(buf);
            buf.writeBoolean(false).writeUtf("{\"power_required\":3}", 100).writeBoolean(false);
        }, MalpPayloads.ConfigApply::new);
        // A readout with -1.0 in its number field is written without complaint, but it must not
        // read back.
        assertRefused(buf -> new MalpReadout("Rover", -1.0, true, true, false, MalpSignal.Kind.DIRECT).write(buf), MalpReadout::new);
    }
}
