// Stand-in for Minecraft's ComponentSerialization (not the real game): only the members the project calls.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;

/** Components in saved data: here as their plain text. */
public final class ComponentSerialization {
    /**
     * Styles are dropped here, unlike Minecraft's codec, which keeps them.
     */
    public static final Codec<Component> CODEC = Codec.STRING.xmap(Component::literal, Component::getString);

    private ComponentSerialization() {
    }
}
