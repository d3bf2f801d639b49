package com.valsalor.sgcraft.api.access;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// A gate's rule for one address, overriding its general settings: whether dials from that address come in, and
/// whether the gate may dial it.
public record AddressRule(boolean incoming, boolean outgoing) {

    /**
     * Both fields are required when read, so a rule missing either one fails to decode instead of
     * taking a default.
     */
    public static final Codec<AddressRule> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("incoming").forGetter(AddressRule::incoming),
            Codec.BOOL.fieldOf("outgoing").forGetter(AddressRule::outgoing)
    ).apply(instance, AddressRule::new));
}
