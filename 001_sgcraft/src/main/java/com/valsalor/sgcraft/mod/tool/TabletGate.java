package com.valsalor.sgcraft.mod.tool;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.GlobalPos;

/// A gate a gate control tablet works, where its base stands, under the name the player gave it (blank for none).
public record TabletGate(GlobalPos gate, String name) {

    /**
     * Unlike explorer names, a tablet name may be empty; a name longer than MAX_NAME fails to
     * load.
     */
    public static final Codec<TabletGate> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            GlobalPos.CODEC.fieldOf("gate").forGetter(TabletGate::gate),
            Codec.string(0, ToolPayloads.MAX_NAME).fieldOf("name").forGetter(TabletGate::name)
    ).apply(instance, TabletGate::new));
}
