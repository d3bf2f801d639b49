package com.valsalor.sgcraft.api.gate;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;

import org.jspecify.annotations.Nullable;

/// A request to place a whole gate: where its base goes, which way it faces, its type, chevrons and size, and
/// whether its fixtures (DHD, steps) come with it.
public record GatePlacement(GlobalPos position, FrontAndTop orientation, Holder<GateType> type, int chevrons,
                            Optional<GateSize> size, PlacementMode mode, boolean fixtures) {

    /**
     * Only null is refused; chevrons may be any int. An empty size means the type's own size.
     */
    public GatePlacement {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(orientation, "orientation");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(size, "size");
        Objects.requireNonNull(mode, "mode");
    }

    public static Builder builder() {
        return new Builder();
    }

    /// Position, orientation and type must be given; a gate has 7 chevrons, its type's own size, is placed only
    /// where nothing is in the way and comes with its fixtures unless told otherwise.
    public static final class Builder {

        private @Nullable GlobalPos position;
        private @Nullable FrontAndTop orientation;
        private @Nullable Holder<GateType> type;
        /**
         * Seven chevrons dial seven-symbol addresses, which reach only gates in the dialing world.
         */
        private int chevrons = 7;
        private Optional<GateSize> size = Optional.empty();
        private PlacementMode mode = PlacementMode.ATTEMPT;
        private boolean fixtures = true;

        private Builder() {
        }

        public Builder position(final GlobalPos position) {
            // Nothing is checked until build(), so the setters may be called in any order.
            this.position = position;
            return this;
        }

        public Builder orientation(final FrontAndTop orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder type(final Holder<GateType> type) {
            this.type = type;
            return this;
        }

        public Builder chevrons(final int chevrons) {
            this.chevrons = chevrons;
            return this;
        }

        public Builder size(final GateSize size) {
            // size(null) throws, since Optional.of refuses null.
            this.size = Optional.of(size);
            return this;
        }

        public Builder mode(final PlacementMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder noFixtures() {
            this.fixtures = false;
            return this;
        }

        /// @throws NullPointerException when the position, orientation or type is missing
        public GatePlacement build() {
            // The record's constructor makes the null checks. Each call makes a new placement, so
            // one builder can be changed and built again.
            return new GatePlacement(this.position, this.orientation, this.type, this.chevrons, this.size, this.mode,
                                     this.fixtures);
        }
    }
}
