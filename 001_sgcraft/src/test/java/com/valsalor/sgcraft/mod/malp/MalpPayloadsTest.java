package com.valsalor.sgcraft.mod.malp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class MalpPayloadsTest {

    private static final UUID MALP = UUID.fromString("5a1c0de0-0000-4000-8000-000000000002");

    private static <T> T roundTrip(final StreamCodec<FriendlyByteBuf, T> codec, final T value) {
        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buf, value);
            final T read = codec.decode(buf);
            assertEquals(0, buf.readableBytes(), "bytes left over");
            return read;
        } finally {
            buf.release();
        }
    }

    private static void assertRejected(final Function<FriendlyByteBuf, ?> reader, final BiConsumer<FriendlyByteBuf, Void> writer) {
        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            writer.accept(buf, null);
            assertThrows(DecoderException.class, () -> reader.apply(buf));
        } finally {
            buf.release();
        }
    }

    @Test
    void payloadsComeBackAsSent() {
        final MalpPayloads.Drive drive = new MalpPayloads.Drive(1.0F, -0.5F, 20.0F, -10.0F);
        assertEquals(drive, roundTrip(MalpPayloads.Drive.CODEC, drive));
        for (final MalpPayloads.ConsoleAction action : List.of(
                MalpPayloads.ConsoleAction.of(MalpPayloads.ConsoleAction.Kind.LAMP),
                new MalpPayloads.ConsoleAction(MalpPayloads.ConsoleAction.Kind.SELECT, Optional.of(MALP)))) {
            assertEquals(action, roundTrip(MalpPayloads.ConsoleAction.CODEC, action));
        }
        for (final MalpPayloads.ConfigApply apply : List.of(
                new MalpPayloads.ConfigApply(MALP, true, MalpOptions.DEFAULTS.withPowerRequired(false)),
                new MalpPayloads.ConfigApply(MALP, false, MalpOptions.DEFAULTS, Optional.of("Rover")))) {
            assertEquals(apply, roundTrip(MalpPayloads.ConfigApply.CODEC, apply));
        }
        final MalpPayloads.ConfigUnpair unpair = new MalpPayloads.ConfigUnpair(MALP);
        assertEquals(unpair, roundTrip(MalpPayloads.ConfigUnpair.CODEC, unpair));
        final MalpPayloads.ConfigOpen open = new MalpPayloads.ConfigOpen(MALP, "MALP-5A1C", MalpOptions.DEFAULTS, true);
        assertEquals(open, roundTrip(MalpPayloads.ConfigOpen.CODEC, open));
        for (final MalpPayloads.Status status : List.of(MalpPayloads.Status.CLOSED, new MalpPayloads.Status(
                Optional.of(MalpPayloads.Feed.NO_POWER), true, List.of(new MalpPayloads.Paired(MALP, "Rover")), Optional.of(MALP),
                Optional.of(new MalpReadout("Rover", 12.5, false, true, true, MalpSignal.Kind.RELAYED))))) {
            assertEquals(status, roundTrip(MalpPayloads.Status.CODEC, status));
        }
    }

    @Test
    void malformedPayloadsAreRefused() {
        // Steering that isn't a number.
        assertRejected(MalpPayloads.Drive::new, (buf, none) -> new MalpPayloads.Drive(Float.NaN, 0.0F, 0.0F, 0.0F).write(buf));
        // A button past the last there is.
        assertRejected(MalpPayloads.ConsoleAction::new, (buf, none) -> buf.writeVarInt(MalpPayloads.ConsoleAction.Kind.values().length)
                .writeBoolean(false));
        // A name longer than a MALP's.
        assertRejected(MalpPayloads.ConfigApply::new, (buf, none) -> {
            new MalpPayloads.ConfigUnpair(MALP).write(buf);
            buf.writeBoolean(false);
            buf.writeUtf("{\"power_required\":true}", 100);
            buf.writeBoolean(true);
            buf.writeUtf("x".repeat(MalpPayloads.MAX_NAME + 1), 100);
        });
        // Settings that aren't the options' JSON.
        assertRejected(MalpPayloads.ConfigOpen::new, (buf, none) -> {
            new MalpPayloads.ConfigUnpair(MALP).write(buf);
            buf.writeUtf("Rover", MalpPayloads.MAX_NAME);
            buf.writeUtf("{\"power_required\":3}", 100);
            buf.writeBoolean(true);
        });
        // A readout with energy below nothing.
        assertRejected(MalpReadout::new, (buf, none) -> new MalpReadout("Rover", -1.0, true, true, false, MalpSignal.Kind.DIRECT).write(buf));
    }
}
