// Stand-in for NeoForge's RegisterPictureInPictureRenderersEvent (not the real loader): only the members the project
// calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted once at start-up: the renderer for each kind of picture-in-picture state. */
public class RegisterPictureInPictureRenderersEvent extends Event implements IModBusEvent {
    private final Map<Class<?>, Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<?>>> renderers =
            new LinkedHashMap<>();

    public <S extends PictureInPictureRenderState> void register(final Class<S> state,
            final Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<S>> factory) {
        this.renderers.put(state, factory);
    }
}
