// Stand-in for NeoForge's RegisterSpecialModelRendererEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted once at start-up: the codec of each kind of special item renderer, by the id model files name it by. */
public class RegisterSpecialModelRendererEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> codecs = new LinkedHashMap<>();

    public void register(final Identifier id, final MapCodec<? extends SpecialModelRenderer.Unbaked> codec) {
        this.codecs.put(id, codec);
    }

    public Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> codecs() {
        return this.codecs;
    }
}
