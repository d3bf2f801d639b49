/*
 * Tests the tool and explorer packet codecs, the explorer's list trimming and the per-player
 * action throttle. Two helpers drive the codec checks. check encodes a payload, decodes it from
 * the same buffer, and requires an equal value with no bytes left. refused writes arbitrary bytes
 * and requires the reader to throw DecoderException. The list test feeds ExplorerDialer.listed
 * more entries than MAX_LISTED and checks which ones survive, and the throttle test walks one
 * player's refreshes and presses through chosen tick numbers.
 */
package com.valsalor.sgcraft.mod.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/// The tools' packets read back as written, refuse what is too long or unknown, and the explorer's list fits one;
/// the throttle answering the tools' screens.
class ToolPayloadsTest {

    /**
     * Equality alone would pass a codec that writes a field it never reads; the readableBytes
     * check catches that, since such bytes stay in the buffer after decoding.
     */
    private static <T> void check(final StreamCodec<FriendlyByteBuf, T> codec, final T payload) {
        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        assertEquals(payload, codec.decode(buf));
        assertEquals(0, buf.readableBytes(), "Bytes left over reading " + payload);
    }

    /**
     * The writer may put down bytes no real payload would produce, so bad input reaches the reader
     * directly; any exception other than DecoderException, or none at all, fails the test.
     */
    private static void refused(final Consumer<FriendlyByteBuf> write, final Consumer<FriendlyByteBuf> read) {
        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        write.accept(buf);
        assertThrows(DecoderException.class, () -> read.accept(buf));
    }

    @Test
    void everyToolPacketReadsBackAsWritten() {
        // One change carries a value and one an empty Optional, so both forms of the optional
        // field are encoded and read.
        final List<ToolPayloads.Change> changes = List.of(new ToolPayloads.Change("sgcraft:open_ticks", Optional.of("1234")),
                                                          new ToolPayloads.Change("sgcraft:iris", Optional.empty()));
        // The second line has empty text and a false flag, covering the smallest value each field
        // can take.
        final List<ToolPayloads.Line> lines = List.of(new ToolPayloads.Line("ABCD-EFG-HI", "Home", "idle", true),
                                                      new ToolPayloads.Line("", "", "no_gate", false));
        check(ToolPayloads.PddAction.CODEC, new ToolPayloads.PddAction(ToolPayloads.PddAction.Kind.MOVE, "ABCD-EFG", "Home", 3));
        check(ToolPayloads.GdoAction.CODEC, new ToolPayloads.GdoAction(new BlockPos(-5, 70, 12), ToolPayloads.GdoAction.Kind.CLOSE_REMOTE));
        // An empty string and a zero sit between filled fields; if either shifted what follows,
        // check would see a different value or leftover bytes.
        check(ToolPayloads.TabletAction.CODEC, new ToolPayloads.TabletAction(ToolPayloads.TabletAction.Kind.DIAL, 2, "HIJK-LMN", "", 0));
        // The UUID string is random on each run, so the test doesn't rely on one fixed value.
        check(ToolPayloads.ConfiguratorApply.CODEC, new ToolPayloads.ConfiguratorApply("minecraft:overworld", new BlockPos(1, 2, 3),
                "sgcraft:pegasus", 8, changes, UUID.randomUUID().toString(), true, "face_down"));
        check(ToolPayloads.PddScreen.CODEC, new ToolPayloads.PddScreen(lines));
        check(ToolPayloads.TabletScreen.CODEC, new ToolPayloads.TabletScreen(lines));
        check(ToolPayloads.GdoScreen.CODEC, new ToolPayloads.GdoScreen(BlockPos.ZERO, "closing", "none"));
        check(ToolPayloads.ConfiguratorScreen.CODEC, new ToolPayloads.ConfiguratorScreen("minecraft:the_nether", BlockPos.ZERO,
                "sgcraft:milky_way", 9, changes, "", "standing", false));
        check(ExplorerPayloads.Action.CODEC, new ExplorerPayloads.Action(ExplorerPayloads.Action.Kind.RENAME, "minecraft:overworld 1 64 -3", "Abydos"));
        check(ExplorerPayloads.Listing.CODEC, new ExplorerPayloads.Listing(List.of(new ExplorerPayloads.Listed(
                "minecraft:overworld 1 64 -3", "Abydos", "ABCD-EFG", "minecraft:overworld", true, "idle"))));
    }

    @Test
    void overlongTextUnknownActionsAndOverlongListsAreRefused() {
        // Each call passes the instance's write method as the writer and the buffer constructor as
        // the reader. This 12-character address is refused, while the 8-character one in the round
        // trip above reads back.
        refused(new ToolPayloads.PddAction(ToolPayloads.PddAction.Kind.ADD, "ABCD-EFG-HIJ", "", 0)::write, ToolPayloads.PddAction::new);
        // A 33-character name is refused, so names are capped at 32 characters or fewer.
        refused(new ToolPayloads.PddAction(ToolPayloads.PddAction.Kind.ADD, "ABC", "x".repeat(33), 0)::write, ToolPayloads.PddAction::new);
        // At 10,000 characters the text is far past any cap, which checks that the explorer
        // action's text is bounded too.
        refused(new ExplorerPayloads.Action(ExplorerPayloads.Action.Kind.RENAME, "x".repeat(10_000), "")::write,
                ExplorerPayloads.Action::new);
        // A zero long takes the position's place, then a varint equal to the number of Kind
        // constants, one past the last ordinal, so no kind matches.
        refused(buf -> buf.writeLong(0L).writeVarInt(ToolPayloads.GdoAction.Kind.values().length), ToolPayloads.GdoAction::new);
        // A configurator packet claiming more changes than it holds.
        refused(buf -> {
            // These stand for the dimension, position, type string and number that come before the
            // changes in the round trip above, so the next value lands where the change count
            // goes.
            buf.writeUtf("minecraft:overworld", 64).writeLong(0L).writeUtf("", 64).writeVarInt(0);
            // The count claims a million changes with nothing after it, and the reader must end in
            // DecoderException.
            buf.writeVarInt(1_000_000);
        }, ToolPayloads.ConfiguratorApply::new);
    }

    @Test
    void theExplorerListMakesRoomForVisitedAndNamedGatesPastItsCap() {
        final List<ExplorerPayloads.Listed> all = new ArrayList<>();
        // Ten more entries than the cap, none of them visited or named, so trimming is forced.
        for (int i = 0; i < ExplorerDialer.MAX_LISTED + 10; i++) {
            all.add(new ExplorerPayloads.Listed("minecraft:overworld " + i + " 64 0", "", "", "minecraft:overworld", false, "idle"));
        }
        // Five entries, under the cap, come back as an equal list.
        assertEquals(all.subList(0, 5), ExplorerDialer.listed(all.subList(0, 5)));
        // One visited gate and, on the next line, one named gate go last, where a cut from the
        // front would drop them.
        all.add(new ExplorerPayloads.Listed("minecraft:overworld -1 64 0", "", "", "minecraft:overworld", true, "idle"));
        all.add(new ExplorerPayloads.Listed("minecraft:overworld -2 64 0", "Home", "", "minecraft:overworld", false, "idle"));
        final List<ExplorerPayloads.Listed> listed = ExplorerDialer.listed(all);
        // The result is exactly the cap, holds both late gates and still starts with the first
        // entry, so the two late gates displace plain entries rather than the front of the list.
        assertEquals(ExplorerDialer.MAX_LISTED, listed.size());
        assertTrue(listed.containsAll(all.subList(all.size() - 2, all.size())), "A visited or named gate was left off");
        assertEquals(all.getFirst(), listed.getFirst());
    }

    @Test
    void screensRefreshOnceEverySoManyTicksAndPressesAFewTimesASecondUntilThePlayerLeaves() {
        final ActionThrottle throttle = new ActionThrottle(10, 3);
        final UUID player = UUID.randomUUID();
        // Screen refreshes (last argument true): tick 0 is allowed, tick 1 refused, and tick 2
        // allowed again.
        assertTrue(throttle.allows(player, 0L, true) && !throttle.allows(player, 1L, true) && throttle.allows(player, 2L, true));
        // Three presses at ticks 5, 6 and 7 use up the allowance.
        for (int press = 0; press < 3; press++) {
            assertTrue(throttle.allows(player, 5L + press, false), "Press " + press);
        }
        // Tick 24 is refused, and tick 25, twenty ticks after the first press at 5, is allowed
        // again.
        assertTrue(!throttle.allows(player, 24L, false) && throttle.allows(player, 25L, false), "Presses aren't counted over a second");
        // A different player at tick 25 has an allowance of their own.
        assertTrue(throttle.allows(UUID.randomUUID(), 25L, false), "Another player's presses count against this one");
        // forget is called on the class, not the instance, and the next line checks that it
        // cleared this throttle's record of the player for both presses and refreshes at tick 25.
        ActionThrottle.forget(player);
        assertTrue(throttle.allows(player, 25L, false) && throttle.allows(player, 25L, true), "A player who left is remembered");
        // With a first argument of 40 the constructor refuses, while 10 was accepted above.
        assertThrows(IllegalArgumentException.class, () -> new ActionThrottle(40, 3));
    }
}
