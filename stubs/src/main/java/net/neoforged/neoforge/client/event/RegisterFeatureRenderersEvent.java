// Stand-in for NeoForge's RegisterFeatureRenderersEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.submit.FeatureRenderer;
import net.neoforged.neoforge.client.submit.FeatureType;

/** Posted once at start-up to tie each feature type to its renderer; keeps what was registered. */
public class RegisterFeatureRenderersEvent extends Event implements IModBusEvent {
    private final Map<FeatureType<?>, FeatureRenderer<?>> renderers = new HashMap<>();

    /** @throws IllegalArgumentException for a type that has a renderer already */
    public <N extends SubmitNode> void register(final FeatureType<N> type, final FeatureRenderer<N> renderer) {
        if (this.renderers.putIfAbsent(type, renderer) != null) {
            throw new IllegalArgumentException("A renderer is registered for " + type.id() + " already");
        }
    }

    @SuppressWarnings("unchecked")
    public <N extends SubmitNode> Optional<FeatureRenderer<N>> renderer(final FeatureType<N> type) {
        return Optional.ofNullable((FeatureRenderer<N>) this.renderers.get(type));
    }
}
