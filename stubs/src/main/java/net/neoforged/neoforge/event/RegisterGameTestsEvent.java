// Stand-in for NeoForge's RegisterGameTestsEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus for mods to register their game tests and the environments they run in; keeps the tests. */
public class RegisterGameTestsEvent extends Event {
    private final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(final Identifier name, final TestEnvironmentDefinition<?> definition) {
        // Only wraps the definition in a holder; NeoForge also registers the environment.
        return new Holder.Reference<>(ResourceKey.create(Registries.TEST_ENVIRONMENT, name), definition);
    }

    public void registerTest(final Identifier name, final GameTestInstance test) {
        this.tests.put(name, test);
    }

    /** The tests registered, in order. */
    public Map<Identifier, GameTestInstance> tests() {
        return Collections.unmodifiableMap(this.tests);
    }
}
