package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.GateTypes;

import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;

/// The gate types SGCraft brings, for the `gate_type` registry.
public final class SGGateTypes {

    public static final Kind MILKY_WAY = new Kind(DialStyle.MILKY_WAY, GateShape.STANDARD);
    public static final Kind PEGASUS = new Kind(DialStyle.PEGASUS, GateShape.STANDARD);
    public static final Kind UNIVERSE = new Kind(DialStyle.UNIVERSE, GateShape.STANDARD);
    /// Ori gates are supergates; placed without a size, they have a radius of four.
    public static final Kind ORI = new Kind(DialStyle.ORI, GateShape.supergate(4));

    private SGGateTypes() {
    }

    public static void register(final BiConsumer<Identifier, GateType> registry) {
        // Each kind goes under the identifier of the API's matching key.
        registry.accept(GateTypes.MILKY_WAY.identifier(), MILKY_WAY);
        registry.accept(GateTypes.PEGASUS.identifier(), PEGASUS);
        registry.accept(GateTypes.UNIVERSE.identifier(), UNIVERSE);
        registry.accept(GateTypes.ORI.identifier(), ORI);
    }

    /// What SGCraft knows of a type; other mods' types dial and stand as Milky Way gates.
    public static Kind kind(final GateType type) {
        // Other mods' types are never Ori, so they connect with every non-Ori gate.
        return type instanceof Kind kind ? kind : MILKY_WAY;
    }

    /// One of SGCraft's types: how it dials and the shape it has unless placed otherwise.
    public record Kind(DialStyle style, GateShape shape) implements GateType {

        public boolean isOri() {
            return this.style == DialStyle.ORI;
        }

        /// Ori gates reach Ori gates alone, and no other gate reaches them.
        @Override
        public boolean connectsTo(final GateType other) {
            // Both sides Ori or both not, so the rule is the same from either end.
            return this.isOri() == kind(other).isOri();
        }
    }
}
