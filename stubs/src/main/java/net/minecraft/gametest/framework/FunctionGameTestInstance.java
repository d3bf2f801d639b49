// Stand-in for Minecraft's FunctionGameTestInstance (not the real game): only the members the project calls.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** A game test that runs the function registered under a key of the test function registry. */
public class FunctionGameTestInstance extends GameTestInstance {
    private final ResourceKey<Consumer<GameTestHelper>> function;

    public FunctionGameTestInstance(final ResourceKey<Consumer<GameTestHelper>> function,
            final TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        super(info);
        this.function = function;
    }

    public ResourceKey<Consumer<GameTestHelper>> function() {
        return this.function;
    }
}
