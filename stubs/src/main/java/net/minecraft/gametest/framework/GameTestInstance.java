// Stand-in for Minecraft's GameTestInstance (not the real game): only the members the project calls.
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;

/** A game test as registered: how it runs. */
public abstract class GameTestInstance {
    private final TestData<Holder<TestEnvironmentDefinition<?>>> info;

    protected GameTestInstance(final TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        this.info = info;
    }

    public TestData<Holder<TestEnvironmentDefinition<?>>> info() {
        return this.info;
    }
}
