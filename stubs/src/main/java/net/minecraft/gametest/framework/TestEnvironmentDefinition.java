// Stand-in for Minecraft's TestEnvironmentDefinition (not the real game): only the members the project calls.
package net.minecraft.gametest.framework;

import java.util.List;

import net.minecraft.core.Holder;

/** What a world must be like (weather, time, rules) while game tests run in it; set up by the test runner. */
public interface TestEnvironmentDefinition<T> {

    /** Every one of the environments at once; none asks for nothing. */
    record AllOf(List<Holder<TestEnvironmentDefinition<?>>> definitions) implements TestEnvironmentDefinition<Object> {
    }
}
