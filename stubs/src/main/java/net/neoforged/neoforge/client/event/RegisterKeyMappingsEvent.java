// Stand-in for NeoForge's RegisterKeyMappingsEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted once at start-up: the key mappings shown on the controls screen, under their categories. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Set<KeyMapping.Category> categories = new LinkedHashSet<>();
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void registerCategory(final KeyMapping.Category category) {
        this.categories.add(category);
    }

    /** @throws IllegalStateException for a mapping whose category was not registered */
    public void register(final KeyMapping mapping) {
        if (!this.categories.contains(mapping.getCategory()) && mapping.getCategory() != KeyMapping.Category.MOVEMENT) {
            throw new IllegalStateException("The category of " + mapping.getName() + " isn't registered");
        }
        this.mappings.add(mapping);
    }

    public List<KeyMapping> mappings() {
        return List.copyOf(this.mappings);
    }
}
