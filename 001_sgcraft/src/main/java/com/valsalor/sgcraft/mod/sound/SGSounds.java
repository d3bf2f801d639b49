package com.valsalor.sgcraft.mod.sound;

import com.valsalor.sgcraft.mod.SGCraft;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/// The mod's sounds; each is found in `assets/sgcraft/sounds.json` under its name.
public final class SGSounds {

    /// The ring turning while a gate dials.
    public static final SoundEvent RING_ROLL = sound("gate.ring_roll");
    /**
     * Each sound is made in field order, before ALL is built.
     */
    public static final SoundEvent CHEVRON_LOCK = sound("gate.chevron_lock");
    /// The wormhole forming.
    public static final SoundEvent GATE_OPEN = sound("gate.open");
    public static final SoundEvent GATE_CLOSE = sound("gate.close");
    /// A dial that ends without a wormhole.
    public static final SoundEvent DIAL_FAIL = sound("gate.dial_fail");
    public static final SoundEvent IRIS_MOVE = sound("gate.iris_move");
    /// Something striking a shut iris.
    public static final SoundEvent IRIS_HIT = sound("gate.iris_hit");
    public static final SoundEvent DHD_PRESS = sound("dhd.press");

    /**
     * ALL must follow the fields, or List.of would meet nulls and throw. A sound left out of this
     * list is never registered.
     */
    private static final List<SoundEvent> ALL = List.of(RING_ROLL, CHEVRON_LOCK, GATE_OPEN, GATE_CLOSE, DIAL_FAIL,
                                                        IRIS_MOVE, IRIS_HIT, DHD_PRESS);

    private SGSounds() {
    }

    /// Registers every sound under its name.
    public static void register(final BiConsumer<Identifier, SoundEvent> registry) {
        for (final SoundEvent sound : ALL) {
            // Keyed by the sound's own location, the mod's id for its name.
            registry.accept(sound.location(), sound);
        }
    }

    private static SoundEvent sound(final String name) {
        // Variable range: how far the sound is heard grows with its volume.
        return SoundEvent.createVariableRangeEvent(SGCraft.id(name));
    }
}
