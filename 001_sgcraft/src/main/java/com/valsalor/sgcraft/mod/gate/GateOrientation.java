package com.valsalor.sgcraft.mod.gate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;

/// How a gate stands: upright, facing the way its base faces, or lying flat. A flat ring lies as an upright one
/// tipped back from its base's facing, its top pointing away from that facing, and faces up or, turned over,
/// down.
public enum GateOrientation {
    STANDING,
    FACE_UP,
    FACE_DOWN;

    /// Written as `standing`, `face_up` and `face_down`.
    public static final Codec<GateOrientation> CODEC = Codec.STRING.comapFlatMap(
            name -> byName(name).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "No orientation " + name)),
            GateOrientation::serializedName);

    public String serializedName() {
        // Locale.ROOT keeps the names the same whatever the default locale is.
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static Optional<GateOrientation> byName(final String name) {
        // An unknown name gives empty, which the codec turns into an error.
        return Arrays.stream(values()).filter(orientation -> orientation.serializedName().equals(name)).findFirst();
    }

    public boolean isFlat() {
        return this != STANDING;
    }

    /// The front and top of a gate lying this way whose base faces `facing`, a horizontal direction.
    public FrontAndTop frontAndTop(final Direction facing) {
        return switch (this) {
            case STANDING -> FrontAndTop.fromFrontAndTop(facing, Direction.UP);
            // The top points away from the base's facing, so a base facing north lies with its top
            // south.
            case FACE_UP -> FrontAndTop.fromFrontAndTop(Direction.UP, facing.getOpposite());
            case FACE_DOWN -> FrontAndTop.fromFrontAndTop(Direction.DOWN, facing.getOpposite());
        };
    }

    /// How a gate with this front and top lies; empty when no gate lies so: upright with its top not up.
    public static Optional<GateOrientation> of(final FrontAndTop orientation) {
        return switch (orientation.front()) {
            case UP -> Optional.of(FACE_UP);
            case DOWN -> Optional.of(FACE_DOWN);
            // A horizontal front with any top but up gives empty, since no gate stands tilted
            // sideways.
            default -> orientation.top() == Direction.UP ? Optional.of(STANDING) : Optional.empty();
        };
    }

    /// The facing of the base of a gate with this front and top.
    public static Direction facing(final FrontAndTop orientation) {
        // This undoes frontAndTop. A horizontal front is the facing itself; a flat gate faces
        // opposite its top, so face up with its top south faces north.
        return orientation.front().getStepY() == 0 ? orientation.front() : orientation.top().getOpposite();
    }
}
