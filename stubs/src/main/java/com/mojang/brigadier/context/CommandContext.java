// Small working replacement for Mojang's brigadier command library (not the real one): only the members the project calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

/** A parsed command line: who runs it, its argument values by name, the nodes it went through and its command. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final List<CommandNode<S>> nodes;
    private final StringRange range;

    public CommandContext(final S source, final String input, final Map<String, ParsedArgument<S, ?>> arguments,
                          final Command<S> command, final List<CommandNode<S>> nodes, final StringRange range) {
        this.source = source;
        this.input = input;
        // Copies the map and node list, unlike real brigadier, which keeps the collections it is
        // given, so later changes to the caller's collections don't show here.
        this.arguments = Map.copyOf(arguments);
        this.command = command;
        this.nodes = List.copyOf(nodes);
        this.range = range;
    }

    /** The same line run by another source. */
    public CommandContext<S> copyFor(final S source) {
        return source == this.source ? this
            : new CommandContext<>(source, input, arguments, command, nodes, range);
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    public StringRange getRange() {
        return range;
    }

    public boolean hasArgument(final String name) {
        return arguments.containsKey(name);
    }

    /**
     * The value of the argument called {@code name}; primitive classes (int.class) match their boxes.
     *
     * @throws IllegalArgumentException when there is no such argument or it has another type
     */
    public <V> V getArgument(final String name, final Class<V> clazz) {
        final ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        final Object result = argument.getResult();
        final Class<?> boxed = box(clazz);
        if (!boxed.isInstance(result)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                + result.getClass().getSimpleName() + ", not " + clazz);
        }
        @SuppressWarnings("unchecked") final V value = (V) result;
        return value;
    }

    private static Class<?> box(final Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return switch (type.getName()) {
            case "int" -> Integer.class;
            case "long" -> Long.class;
            case "double" -> Double.class;
            case "float" -> Float.class;
            case "boolean" -> Boolean.class;
            case "short" -> Short.class;
            case "byte" -> Byte.class;
            case "char" -> Character.class;
            default -> Void.class;
        };
    }
}
