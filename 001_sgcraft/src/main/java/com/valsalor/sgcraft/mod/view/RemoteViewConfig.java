package com.valsalor.sgcraft.mod.view;

import com.valsalor.sgcraft.mod.settings.SettingCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// How far around its source a remote view reaches, in blocks: across, and up and down. Used from the next start.
public record RemoteViewConfig(int horizontalRadius, int verticalRadius) {

    /**
     * Both defaults lie inside the codec's ranges: 32 within 8..128, and 16 within 8..64.
     */
    public static final RemoteViewConfig DEFAULTS = new RemoteViewConfig(32, 16);

    /**
     * Values outside 8..128 across or 8..64 up and down fail to decode.
     */
    public static final Codec<RemoteViewConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SettingCodecs.field("horizontal_radius", Codec.intRange(8, 128), DEFAULTS.horizontalRadius)
                    .forGetter(RemoteViewConfig::horizontalRadius),
            SettingCodecs.field("vertical_radius", Codec.intRange(8, 64), DEFAULTS.verticalRadius)
                    .forGetter(RemoteViewConfig::verticalRadius)
    ).apply(instance, RemoteViewConfig::new));
}
