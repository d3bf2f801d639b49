// Stand-in for NeoForge's RegisterGuiLayersEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Posted once at start-up: the HUD's layers in order, the game's own first (here they draw nothing), with the mods'
 * layers put among them and wrappers around them.
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Map.Entry<Identifier, GuiLayer>> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        for (final Identifier id : VanillaGuiLayers.ALL) {
            this.layers.add(Map.entry(id, (graphics, delta) -> {
            }));
        }
    }

    /** @throws IllegalArgumentException when there is no layer {@code other} */
    public void registerAbove(final Identifier other, final Identifier id, final GuiLayer layer) {
        // A repeated id is simply added again here; NeoForge rejects an id that is already
        // registered.
        this.layers.add(this.indexOf(other) + 1, Map.entry(id, layer));
    }

    /** @throws IllegalArgumentException when there is no layer {@code id} */
    public void wrapLayer(final Identifier id, final UnaryOperator<GuiLayer> wrapper) {
        final int index = this.indexOf(id);
        this.layers.set(index, Map.entry(id, wrapper.apply(this.layers.get(index).getValue())));
    }

    /** Draws every layer, bottom first. */
    public void render(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
        this.layers.forEach(layer -> layer.getValue().render(graphics, deltaTracker));
    }

    private int indexOf(final Identifier id) {
        for (int i = 0; i < this.layers.size(); i++) {
            if (this.layers.get(i).getKey().equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No HUD layer " + id);
    }
}
