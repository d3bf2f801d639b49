package com.valsalor.sgcraft.mod.entity;

import com.mojang.serialization.Codec;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.UUIDUtil;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Who sits where in a jumper. Seats are kept by rider id and outlive a rider's getting off until [#forget]: a
/// jumper carried through a gate is made anew and its riders put back aboard, and each finds its seat again. Only
/// the riders aboard hold their seats.
final class JumperSeats {

    static final Codec<Map<UUID, JumperSeat>> CODEC = Codec.unboundedMap(UUIDUtil.CODEC,
            Codec.STRING.xmap(JumperSeat::valueOf, JumperSeat::name));
    /// How far, in degrees, a rider's gaze may miss a seat's middle and still choose it.
    static final double GAZE = 15.0;

    /**
     * Insertion order decides which id holder finds first, and the order write lists them in.
     */
    private final Map<UUID, JumperSeat> seats = new LinkedHashMap<>();

    /// Seats a boarder: in the seat they held before when it is free, else in the first free seat; null when every
    /// seat is taken.
    @Nullable JumperSeat board(final UUID rider, final Collection<UUID> aboard) {
        // The rider's own entry is taken out first. If the rider is already aboard, holder would
        // otherwise find them and call their own seat taken.
        final JumperSeat held = this.seats.remove(rider);
        // A rider who got off may still hold an entry for this seat, but only riders aboard block
        // it.
        if (held != null && this.holder(held, aboard).isEmpty()) {
            this.seats.put(rider, held);
            return held;
        }
        for (final JumperSeat seat : JumperSeat.values()) {
            if (this.holder(seat, aboard).isEmpty()) {
                this.seats.put(rider, seat);
                return seat;
            }
        }
        return null;
    }

    /// The seat of a rider aboard.
    @Nullable JumperSeat of(final UUID rider) {
        return this.seats.get(rider);
    }

    /// Who of those aboard holds the seat.
    Optional<UUID> holder(final JumperSeat seat, final Collection<UUID> aboard) {
        // Several ids can share a seat, since riders who left keep theirs until forget. The first
        // one aboard, in insertion order, is the holder.
        return this.seats.entrySet().stream().filter(entry -> entry.getValue() == seat && aboard.contains(entry.getKey()))
                .map(Map.Entry::getKey).findFirst();
    }

    /// Moves a rider to the seat, if nobody aboard holds it.
    boolean move(final UUID rider, final JumperSeat seat, final Collection<UUID> aboard) {
        // If the rider is aboard, moving to their own seat finds them as holder and returns false.
        if (this.holder(seat, aboard).isPresent()) {
            return false;
        }
        this.seats.put(rider, seat);
        return true;
    }

    /// Drops the seats of those no longer aboard.
    void forget(final Collection<UUID> aboard) {
        this.seats.keySet().retainAll(aboard);
    }

    Map<UUID, JumperSeat> all() {
        // Changes to the copy never reach this object, and the copy keeps no boarding order.
        return Map.copyOf(this.seats);
    }

    void replace(final Map<UUID, JumperSeat> seats) {
        this.seats.clear();
        this.seats.putAll(seats);
    }

    /// The seats as text, `id=SEAT` pairs joined by commas, as the jumper tells clients.
    String write() {
        // Neither a UUID string nor a constant name contains ',' or '=', so read can split on
        // them. No seats give "".
        return this.seats.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue().name())
                .collect(Collectors.joining(","));
    }

    /// Reads seats written by [#write]; pairs that don't read are left out.
    static Map<UUID, JumperSeat> read(final String text) {
        final Map<UUID, JumperSeat> seats = new LinkedHashMap<>();
        // Empty text splits into one empty pair, which has no '=' and is skipped, so it reads as
        // no seats.
        for (final String pair : text.split(",")) {
            final int at = pair.indexOf('=');
            if (at > 0) {
                try {
                    // UUID.fromString and valueOf both throw IllegalArgumentException.
                    seats.put(UUID.fromString(pair.substring(0, at)), JumperSeat.valueOf(pair.substring(at + 1)));
                } catch (final IllegalArgumentException e) {
                    // a pair from a mismatched version is skipped
                }
            }
        }
        return seats;
    }

    /// The seat a rider looks at: of all the seats but their own, the one whose middle lies nearest the line of
    /// their gaze, if within [#GAZE] degrees of it. The jumper stands at `at`, turned to `yaw` degrees; `eye` and
    /// `look` are the rider's eye and the way they look, in the world.
    static Optional<JumperSeat> lookedAt(final Vec3 at, final float yaw, final Vec3 eye, final Vec3 look,
                                         final @Nullable JumperSeat own) {
        final double angle = Math.toRadians(yaw);
        final double gaze = look.length();
        final Map<JumperSeat, Double> misses = new EnumMap<>(JumperSeat.class);
        for (final JumperSeat seat : JumperSeat.values()) {
            // The aim point is half a block above where the rider sits.
            final Vec3 to = at.add(JumperHull.toWorld(seat.offset().add(0.0, 0.5, 0.0), angle)).subtract(eye);
            // A zero-length look, or an eye exactly at a seat's middle, would divide by zero, so
            // such a seat is left out.
            if (seat != own && gaze > 0.0 && to.length() > 0.0) {
                // Rounding can push the cosine just past ±1, where acos gives NaN. Looking
                // straight at the middle gives 0°.
                misses.put(seat, Math.toDegrees(Math.acos(Math.clamp(look.dot(to) / (gaze * to.length()), -1.0, 1.0))));
            }
        }
        // Only the nearest seat counts. If it misses by more than GAZE, no seat is chosen, even
        // when others lie close behind it.
        return misses.entrySet().stream().min(Map.Entry.comparingByValue()).filter(entry -> entry.getValue() <= GAZE)
                .map(Map.Entry::getKey);
    }
}
