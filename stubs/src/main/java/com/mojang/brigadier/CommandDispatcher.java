// Small working replacement for Mojang's brigadier command library (not the real one): only the members the project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the command tree, parses command lines against it and runs them.
 *
 * <p>Parsing: tokens are separated by one space. At each node, a literal child equal to the next word is taken if
 * there is one (and then no argument sibling is tried); otherwise each argument child the source may use reads its
 * value, which must end at a space or at the end of the line. The first path that consumes the whole line wins; if
 * none does, the one that got furthest is kept with the errors of the nodes that failed there. A node with a redirect
 * continues with the redirect target's children.
 */
public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
    public static final String ARGUMENT_SEPARATOR = " ";

    private final RootCommandNode<S> root;

    public CommandDispatcher(final RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a command (merged with one of the same name) and returns its node in the tree. */
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(final LiteralArgumentBuilder<S> command) {
        final LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the node now in the tree. Brigadier returns the freshly built node, which a
        // merge into an existing command leaves outside the tree.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(final String input, final S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(final StringReader input, final S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs a parsed line; a line that didn't parse whole, or ends at a node with no command, throws. */
    public int execute(final ParseResults<S> parse) throws CommandSyntaxException {
        final StringReader reader = parse.getReader();
        final CommandContext<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw (context.getNodes().isEmpty() ? errors().dispatcherUnknownCommand()
                : errors().dispatcherUnknownArgument()).createWithContext(reader);
        }
        final Command<S> command = context.getCommand();
        if (command == null) {
            throw errors().dispatcherUnknownCommand().createWithContext(reader);
        }
        // Only the last node's command runs. Brigadier's execute also applies redirect modifiers
        // and forks.
        return command.run(context);
    }

    public ParseResults<S> parse(final String command, final S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(final StringReader command, final S source) {
        final Attempt<S> attempt = parseChildren(root, new StringReader(command), source, List.of(), Map.of());
        final List<CommandNode<S>> nodes = attempt.nodes();
        final CommandContext<S> context = new CommandContext<>(source, command.getString(), attempt.arguments(),
            nodes.isEmpty() ? null : nodes.getLast().getCommand(), nodes,
            StringRange.between(command.getCursor(), attempt.reader().getCursor()));
        return new ParseResults<>(context, attempt.reader(), attempt.errors());
    }

    /** One way through the tree: the nodes matched, the values read, where it stopped and what failed there. */
    private record Attempt<S>(List<CommandNode<S>> nodes, Map<String, ParsedArgument<S, ?>> arguments,
                              StringReader reader, Map<CommandNode<S>, CommandSyntaxException> errors) {
        boolean complete() {
            return !reader.canRead();
        }
    }

    private Attempt<S> parseChildren(final CommandNode<S> node, final StringReader reader, final S source,
                                     final List<CommandNode<S>> nodes, final Map<String, ParsedArgument<S, ?>> arguments) {
        final Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        Attempt<S> best = null;
        for (final CommandNode<S> child : candidates(node, reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            final StringReader read = new StringReader(reader);
            final Map<String, ParsedArgument<S, ?>> values = new LinkedHashMap<>(arguments);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    read.setCursor(read.getCursor() + literal.getLiteral().length());
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    final int start = read.getCursor();
                    final Object value = argument.getType().parse(read, source);
                    values.put(argument.getName(), new ParsedArgument<>(StringRange.between(start, read.getCursor()), value));
                }
                if (read.canRead() && read.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw errors().dispatcherExpectedArgumentSeparator().createWithContext(read);
                }
            } catch (final CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            final List<CommandNode<S>> path = new ArrayList<>(nodes);
            path.add(child);
            final Attempt<S> attempt;
            if (read.canRead(2)) {
                // A separator and something after it: go on with the children (or the redirect target's).
                read.skip();
                // Values read before a redirect stay in the same map and path. Brigadier starts a
                // child context at a redirect instead, so names there can't clash.
                attempt = parseChildren(child.getRedirect() != null ? child.getRedirect() : child, read, source,
                    List.copyOf(path), values);
            } else {
                attempt = new Attempt<>(List.copyOf(path), values, read, Map.of());
            }
            // The path that got furthest wins here. Brigadier ranks attempts only by whether they
            // read the whole line and whether they failed, never by cursor.
            if (best == null || !best.complete() && (attempt.complete()
                || attempt.reader().getCursor() > best.reader().getCursor())) {
                best = attempt;
            }
        }
        if (best == null || !best.complete() && best.reader().getCursor() <= reader.getCursor()) {
            // Nothing here went further than this node: stop at it with the children's errors.
            return new Attempt<>(nodes, arguments, reader, errors);
        }
        return best;
    }

    /** The literal child equal to the next word, or else the argument children. */
    private List<CommandNode<S>> candidates(final CommandNode<S> node, final StringReader reader) {
        final String rest = reader.getRemaining();
        final int space = rest.indexOf(ARGUMENT_SEPARATOR_CHAR);
        final CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) {
            return List.of(literal);
        }
        return node.getChildren().stream().filter(child -> child instanceof ArgumentCommandNode).toList();
    }

    /** Suggestions for the word being typed at the end of the line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(final ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    /**
     * Suggestions for the word being typed at {@code cursor}: the literals starting with what is typed of it and the
     * arguments' suggestions, below the node the line reached before that word.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(final ParseResults<S> parse, final int cursor) {
        final String typed = parse.getReader().getString().substring(0, cursor);
        final int start = typed.lastIndexOf(ARGUMENT_SEPARATOR_CHAR) + 1;
        final S source = parse.getContext().getSource();
        final ParseResults<S> before = parse(start == 0 ? "" : typed.substring(0, start - 1), source);
        final List<CommandNode<S>> nodes = before.getContext().getNodes();
        if (before.getReader().canRead() || start > 0 && nodes.isEmpty()) {
            return Suggestions.empty();
        }
        final CommandNode<S> parent = nodes.isEmpty() ? root
            : nodes.getLast().getRedirect() != null ? nodes.getLast().getRedirect() : nodes.getLast();
        final List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (final CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            final SuggestionsBuilder builder = new SuggestionsBuilder(typed, start);
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                    builder.suggest(literal.getLiteral());
                }
                futures.add(builder.buildFuture());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                final SuggestionProvider<S> custom = argument.getCustomSuggestions();
                final ArgumentType<?> type = argument.getType();
                try {
                    futures.add(custom != null ? custom.getSuggestions(before.getContext(), builder)
                        : type.listSuggestions(before.getContext(), builder));
                } catch (final CommandSyntaxException e) {
                    // An argument that can't suggest here adds nothing.
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(done ->
            Suggestions.merge(typed, futures.stream().map(CompletableFuture::join).toList()));
    }

    private static BuiltInExceptions errors() {
        return CommandSyntaxException.BUILT_IN_EXCEPTIONS;
    }
}
