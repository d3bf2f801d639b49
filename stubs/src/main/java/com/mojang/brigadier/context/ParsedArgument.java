// Small working replacement for Mojang's brigadier command library (not the real one): only the members the project calls.
package com.mojang.brigadier.context;

/** An argument's value and where in the line it was read. */
public record ParsedArgument<S, T>(StringRange range, T result) {
    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
