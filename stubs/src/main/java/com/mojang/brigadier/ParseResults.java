// Small working replacement for Mojang's brigadier command library (not the real one): only the members the project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

/**
 * How far a command line parsed: the context built (nodes matched, argument values, the command of the last node),
 * the reader at the place parsing stopped (at the end when the whole line matched) and the errors of the nodes
 * tried there.
 */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(final CommandContext<S> context, final StringReader reader,
                        final Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        // Copied here. Brigadier keeps the given map itself, so later changes to it show.
        this.exceptions = Map.copyOf(exceptions);
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
