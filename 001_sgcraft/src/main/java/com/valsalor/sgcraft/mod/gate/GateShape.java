package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.gate.GateSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/// How a gate's ring lies in its own plane, counted in blocks: `x` across the ring, `y` up from the base, which
/// stands at (0, 0). A standard gate is a square ring five blocks across (radius 2) around an opening of three by
/// three; a supergate is a round ring of its radius around a round opening.
public record GateShape(int radius) {

    /// The smallest and biggest supergates.
    public static final int MIN_SUPERGATE = 3;
    public static final int MAX_SUPERGATE = 16;
    private static final int STANDARD_RADIUS = 2;
    public static final GateShape STANDARD = new GateShape(STANDARD_RADIUS);

    private static final Map<Integer, Layout> LAYOUTS = new ConcurrentHashMap<>();

    public GateShape {
        // Radius 2 is the standard gate and 3 to 16 are supergates; 0, 1 and 17 up are refused.
        if (radius != STANDARD_RADIUS && (radius < MIN_SUPERGATE || radius > MAX_SUPERGATE)) {
            throw new IllegalArgumentException("No gate has a radius of " + radius);
        }
    }

    /// @throws IllegalArgumentException for a radius out of [#MIN_SUPERGATE] to [#MAX_SUPERGATE]
    public static GateShape supergate(final int radius) {
        // Radius 2 is refused here even though the constructor would take it as the standard gate.
        if (radius < MIN_SUPERGATE) {
            throw new IllegalArgumentException("A supergate's radius is at least " + MIN_SUPERGATE + ", not " + radius);
        }
        return new GateShape(radius);
    }

    /// The shape of a gate of that size.
    public static GateShape of(final GateSize size) {
        // A size of radius 2 always maps to the shared STANDARD instance.
        return size.radius() == STANDARD_RADIUS ? STANDARD : supergate(size.radius());
    }

    public GateSize size() {
        return new GateSize(this.radius);
    }

    public boolean isSupergate() {
        return this.radius != STANDARD_RADIUS;
    }

    /// The cells of the ring, the base's (0, 0) among them, from the bottom row up.
    public List<Cell> ring() {
        return this.layout().ring();
    }

    /// The cells inside the ring, which the event horizon fills.
    public List<Cell> opening() {
        return this.layout().opening();
    }

    /// The cells of a standard ring that hold chevrons: the top, the four corners and the middle of each side. A
    /// supergate's ring holds none, its chevrons being drawn on it.
    public boolean isChevron(final Cell cell) {
        // On a standard ring, the cells with |x| = 2 and y of 0, 2 or 4 give six chevrons, and the
        // top (0, 4) adds a seventh.
        return !this.isSupergate() && (Math.abs(cell.x()) == this.radius || cell.y() == 2 * this.radius && cell.x() == 0)
               && cell.y() % this.radius == 0;
    }

    /// The cell at the top of the ring.
    public Cell top() {
        return new Cell(0, 2 * this.radius);
    }

    /// The middle of the opening, `y` counted from the bottom of the base.
    public double centerHeight() {
        // A standard opening fills rows 1 to 3, so its middle is row 2's centre at 2.5.
        return this.radius + 0.5;
    }

    private Layout layout() {
        // Each radius is laid out once and shared between threads. The map's computeIfAbsent keeps
        // a second caller from laying the same radius again.
        return LAYOUTS.computeIfAbsent(this.radius, GateShape::lay);
    }

    private static Layout lay(final int radius) {
        final List<Cell> ring = new ArrayList<>();
        final List<Cell> opening = new ArrayList<>();
        // The loop goes bottom row first and left to right across each row, which sets the order
        // of ring() and opening().
        for (int y = 0; y <= 2 * radius; y++) {
            for (int x = -radius; x <= radius; x++) {
                final Cell cell = new Cell(x, y);
                if (radius == STANDARD_RADIUS) {
                    (Math.abs(x) == radius || y == 0 || y == 2 * radius ? ring : opening).add(cell);
                } else {
                    // A round ring: the cells whose centres lie within half a block of the circle.
                    final long distance = Math.round(Math.hypot(x, y - radius));
                    if (distance == radius) {
                        ring.add(cell);
                    } else if (distance < radius) {
                        opening.add(cell);
                    }
                }
            }
        }
        // The lists are unmodifiable, so callers can't change the cached layout.
        return new Layout(List.copyOf(ring), List.copyOf(opening));
    }

    /// A cell of the gate's plane.
    public record Cell(int x, int y) {
    }

    private record Layout(List<Cell> ring, List<Cell> opening) {
    }
}
