/*
 * Checks what RemoteViewState decides to send. inReach tests a section against the eye and the
 * configured reach, and wanted lists the in-reach sections within a vertical range, sorted by
 * distance. A state instance records sent section bytes, column heights and block entity tags,
 * reports changes, forgets sections that leave reach and hands out sections due for rechecking.
 * Each test builds its own state, so nothing carries between tests.
 */
package com.valsalor.sgcraft.mod.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.SGConfig;

import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/// What a view sends: the sections in reach, nearest first; again when changed; and which it forgets.
class RemoteViewStateTest {

    /// The server's default reach, 32 across and 16 up and down. (Read through the settings, whose codec is made
    /// first: making the reach's own codec first would find the settings' codec still unmade.)
    private static final RemoteViewConfig REACH = SGConfig.DEFAULTS.remoteView();
    /// In the middle of section (0, 4, 0), which spans y 64 to 80.
    private static final Vec3 EYE = new Vec3(8.5, 70.0, 8.5);

    @Test
    void reachIsABandUpAndDownAndACircleAcross() {
        // The eye's own section.
        assertTrue(RemoteViewState.inReach(SectionPos.asLong(0, 4, 0), EYE, REACH));
        // 16 below the eye is y 54, inside section 3 (48 to 64) but above section 2 (32 to 48).
        assertTrue(RemoteViewState.inReach(SectionPos.asLong(0, 3, 0), EYE, REACH));
        assertFalse(RemoteViewState.inReach(SectionPos.asLong(0, 2, 0), EYE, REACH));
        // 16 above is y 86, inside section 5 but below section 6.
        assertTrue(RemoteViewState.inReach(SectionPos.asLong(0, 5, 0), EYE, REACH));
        assertFalse(RemoteViewState.inReach(SectionPos.asLong(0, 6, 0), EYE, REACH));
        // Across, the nearest edge counts: x 32 is 23.5 away, x 48 39.5; diagonally 23.5 each way is past 32.
        assertTrue(RemoteViewState.inReach(SectionPos.asLong(2, 4, 0), EYE, REACH));
        // Section -2 spans x -32 to -16; its nearest edge, -16, is 24.5 from 8.5, so it is within
        // reach like section 2.
        assertTrue(RemoteViewState.inReach(SectionPos.asLong(-2, 4, 0), EYE, REACH));
        assertFalse(RemoteViewState.inReach(SectionPos.asLong(3, 4, 0), EYE, REACH));
        assertFalse(RemoteViewState.inReach(SectionPos.asLong(2, 4, 2), EYE, REACH));
    }

    @Test
    void theWantedSectionsAreThoseInReachInsideTheWorldNearestFirst() {
        // The last two arguments bound section y to 0 through 4 inclusive, as the loop below
        // checks.
        final LongList wanted = RemoteViewState.wanted(EYE, REACH, 0, 4);
        int expected = 0;
        // The box from -4 to 4 across covers every section the reach can touch, and y from -2 to 8
        // goes past both world bounds to check that they cut the list.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                for (int y = -2; y <= 8; y++) {
                    final long section = SectionPos.asLong(x, y, z);
                    final boolean inside = y >= 0 && y <= 4 && RemoteViewState.inReach(section, EYE, REACH);
                    assertEquals(inside, wanted.contains(section), "section " + x + " " + y + " " + z);
                    expected += inside ? 1 : 0;
                }
            }
        }
        // Matching the count rules out duplicates and anything outside the box.
        assertEquals(expected, wanted.size());
        assertEquals(SectionPos.asLong(0, 4, 0), wanted.getLong(0));
        double last = 0.0;
        for (final long section : wanted) {
            // The squared distance from each section's centre, 8 blocks in from its corner, must
            // never drop along the list.
            final double distance = new Vec3(SectionPos.sectionToBlockCoord(SectionPos.x(section)) + 8.0,
                                             SectionPos.sectionToBlockCoord(SectionPos.y(section)) + 8.0,
                                             SectionPos.sectionToBlockCoord(SectionPos.z(section)) + 8.0).distanceToSqr(EYE);
            assertTrue(distance >= last);
            last = distance;
        }
    }

    @Test
    void aSectionIsSentWhenNewOrChangedAndForgottenWithItsColumnsHeights() {
        final RemoteViewState state = new RemoteViewState();
        final long near = SectionPos.asLong(0, 4, 0);
        final long far = SectionPos.asLong(5, 4, 0);
        // record returns true for a new section and false for a fresh array with the same bytes,
        // so contents are compared rather than identity; it returns true again once a byte
        // differs.
        assertTrue(state.record(near, new byte[] {1, 2}));
        assertFalse(state.record(near, new byte[] {1, 2}));
        assertTrue(state.record(near, new byte[] {1, 3}));
        state.record(far, new byte[] {4});
        // recordHeights behaves the same way per column, keyed by column(section).
        assertTrue(state.recordHeights(RemoteViewState.column(far), new int[] {70}));
        assertFalse(state.recordHeights(RemoteViewState.column(far), new int[] {70}));
        assertTrue(state.recordHeights(RemoteViewState.column(far), new int[] {75}));

        // Section x 5 spans blocks 80 to 96, well out of reach; forget returns what it dropped,
        // and sent keeps the rest.
        final LongSet forgotten = state.forget(section -> RemoteViewState.inReach(section, EYE, REACH));
        assertEquals(LongSet.of(far), forgotten);
        assertEquals(LongSet.of(near), state.sent());
        // Its column has no section left, so its heights are new again.
        assertTrue(state.recordHeights(RemoteViewState.column(far), new int[] {75}));
    }

    @Test
    void everySentSectionIsCheckedOnceInTheGivenTicks() {
        final RemoteViewState state = new RemoteViewState();
        // Forty-five sent sections, with one byte each.
        for (int x = 0; x < 45; x++) {
            state.record(SectionPos.asLong(x, 0, 0), new byte[] {(byte) x});
        }
        final LongSet checked = new LongOpenHashSet();
        // Each of fifteen calls to due(20) returns three sections; checked.add fails on a repeat,
        // so each of the 45 comes up exactly once.
        for (int tick = 0; tick < 15; tick++) {
            final LongList due = state.due(20);
            assertEquals(3, due.size());
            due.forEach(section -> assertTrue(checked.add(section)));
        }
        assertEquals(state.sent(), checked);
    }

    @Test
    void aBlockEntityIsSentAgainOnlyWhenItsTagChanged() {
        final RemoteViewState state = new RemoteViewState();
        // open and same are distinct tags with equal contents, so the second record reads as
        // unchanged; shut differs and is sent again.
        final CompoundTag open = new CompoundTag();
        open.putString("phase", "connected");
        final CompoundTag same = new CompoundTag();
        same.putString("phase", "connected");
        final CompoundTag shut = new CompoundTag();
        shut.putString("phase", "idle");
        assertTrue(state.recordBlockEntity(7L, open));
        assertFalse(state.recordBlockEntity(7L, same));
        assertTrue(state.recordBlockEntity(7L, shut));
    }
}
