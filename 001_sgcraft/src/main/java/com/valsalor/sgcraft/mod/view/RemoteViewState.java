package com.valsalor.sgcraft.mod.view;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongPredicate;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/// What one view has sent of its world, and what to send next: the sections in reach, nearest first; the sections
/// that left reach, to be forgotten; and the sent sections, block entities and rain heights, checked in turn and
/// sent again when they changed.
final class RemoteViewState {

    /// What was sent of each section, as a hash of its data.
    private final Long2IntMap sections = new Long2IntOpenHashMap();
    /**
     * Heights are keyed by the packed chunk of a column; block entity tags are keyed by packed
     * block position.
     */
    private final Long2ObjectMap<int[]> heights = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<CompoundTag> blockEntities = new Long2ObjectOpenHashMap<>();
    /// Where the next check of sent sections starts.
    private int cursor;

    /// Whether any of the section lies within `reach` of the eye: up or down, its 16 blocks overlap the band within
    /// the vertical radius of the eye; across, its column comes within the horizontal radius.
    static boolean inReach(final long section, final Vec3 eye, final RemoteViewConfig reach) {
        final double minX = SectionPos.sectionToBlockCoord(SectionPos.x(section));
        final double minY = SectionPos.sectionToBlockCoord(SectionPos.y(section));
        final double minZ = SectionPos.sectionToBlockCoord(SectionPos.z(section));
        // The distance on `x` is 0 when the eye lies within the section's 16 blocks, and otherwise
        // the distance to the nearer face. For example, with `minX` 32 and the eye at 50, the
        // distance is 2.
        final double dx = Math.max(0.0, Math.max(minX - eye.x, eye.x - (minX + 16.0)));
        final double dz = Math.max(0.0, Math.max(minZ - eye.z, eye.z - (minZ + 16.0)));
        final double radius = reach.horizontalRadius();
        // Vertically, reach is a band around the eye; horizontally it is a circle, compared
        // squared to avoid a square root.
        return eye.y + reach.verticalRadius() >= minY && eye.y - reach.verticalRadius() <= minY + 16.0
                && dx * dx + dz * dz <= radius * radius;
    }

    /// Every section in reach of the eye between the world's lowest and highest sections, nearest first.
    static LongList wanted(final Vec3 eye, final RemoteViewConfig reach, final int minSectionY, final int maxSectionY) {
        // The search goes one section wider than the radius on each side, and `inReach` then drops
        // what is too far. For example, a radius of 40 searches 3 sections out.
        final int across = SectionPos.blockToSectionCoord(reach.horizontalRadius()) + 1;
        final int up = SectionPos.blockToSectionCoord(reach.verticalRadius()) + 1;
        final int x0 = SectionPos.blockToSectionCoord(eye.x);
        final int y0 = SectionPos.blockToSectionCoord(eye.y);
        final int z0 = SectionPos.blockToSectionCoord(eye.z);
        final LongList wanted = new LongArrayList();
        for (int x = x0 - across; x <= x0 + across; x++) {
            for (int z = z0 - across; z <= z0 + across; z++) {
                for (int y = Math.max(minSectionY, y0 - up); y <= Math.min(maxSectionY, y0 + up); y++) {
                    final long section = SectionPos.asLong(x, y, z);
                    if (inReach(section, eye, reach)) {
                        wanted.add(section);
                    }
                }
            }
        }
        // Squared distance between section centres and the eye orders the sections the same way
        // true distance would.
        wanted.sort((final long a, final long b) -> Double.compare(distance(a, eye), distance(b, eye)));
        return wanted;
    }

    /// The sections sent, by packed position.
    LongSet sent() {
        return new LongOpenHashSet(this.sections.keySet());
    }

    boolean has(final long section) {
        return this.sections.containsKey(section);
    }

    /// Drops the sent sections `keep` refuses, with their block entities and, once a column has none left, its
    /// heights; returns them.
    LongSet forget(final LongPredicate keep) {
        final LongSet forgotten = new LongOpenHashSet();
        // The keys are copied first because sections are removed while going through them.
        for (final long section : this.sections.keySet().toLongArray()) {
            if (!keep.test(section)) {
                forgotten.add(section);
                this.sections.remove(section);
            }
        }
        if (!forgotten.isEmpty()) {
            this.blockEntities.keySet().removeIf(pos -> forgotten.contains(SectionPos.blockToSection(pos)));
            final LongSet columns = new LongOpenHashSet();
            // A column's heights stay while any sent section of that column remains.
            this.sections.keySet().forEach(section -> columns.add(column(section)));
            this.heights.keySet().removeIf(chunk -> !columns.contains(chunk));
        }
        return forgotten;
    }

    /// Remembers the data as sent for the section; whether it is new or differs from what was sent before, and so
    /// is to be sent.
    boolean record(final long section, final byte[] data) {
        final int hash = Arrays.hashCode(data);
        final boolean changed = !this.sections.containsKey(section) || this.sections.get(section) != hash;
        this.sections.put(section, hash);
        return changed;
    }

    /// The sent sections to check this tick, in turn, so that each is checked once in `ticks` ticks.
    LongList due(final int ticks) {
        final long[] sent = this.sections.keySet().toLongArray();
        Arrays.sort(sent);
        final LongList due = new LongArrayList();
        if (sent.length == 0) {
            return due;
        }
        // Each tick takes the ceiling of `sent / ticks`; for example, 45 sent sections at 20 ticks
        // gives 3 a tick, and every section is seen within 15 ticks. The sort and the modulo keep
        // the cursor walking a steady order even as the set grows or shrinks.
        final int count = (sent.length + ticks - 1) / ticks;
        for (int i = 0; i < count; i++) {
            due.add(sent[(this.cursor + i) % sent.length]);
        }
        this.cursor = (this.cursor + count) % sent.length;
        return due;
    }

    /// Remembers the rain heights as sent for the chunk; whether they are new or changed.
    boolean recordHeights(final long chunk, final int[] columns) {
        // The array is cloned so that later writes to the caller's array can't alter what is
        // recorded as sent.
        final int[] before = this.heights.put(chunk, columns.clone());
        return before == null || !Arrays.equals(before, columns);
    }

    /// Remembers the tag as sent for the block entity at the packed position; whether it is new or changed.
    boolean recordBlockEntity(final long pos, final CompoundTag tag) {
        final CompoundTag before = this.blockEntities.put(pos, tag);
        return before == null || !before.equals(tag);
    }

    /// Forgets everything sent, as when the view moves to another world.
    void clear() {
        this.sections.clear();
        this.heights.clear();
        this.blockEntities.clear();
        this.cursor = 0;
    }

    /// The packed chunk of a section's column.
    static long column(final long section) {
        // This is packed the same way as the keys of `heights`, so `forget` can match columns to
        // them.
        return new ChunkPos(SectionPos.x(section), SectionPos.z(section)).pack();
    }

    private static double distance(final long section, final Vec3 eye) {
        final double x = SectionPos.sectionToBlockCoord(SectionPos.x(section)) + 8.0 - eye.x;
        final double y = SectionPos.sectionToBlockCoord(SectionPos.y(section)) + 8.0 - eye.y;
        final double z = SectionPos.sectionToBlockCoord(SectionPos.z(section)) + 8.0 - eye.z;
        return x * x + y * y + z * z;
    }
}
