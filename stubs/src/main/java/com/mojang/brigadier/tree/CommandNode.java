// Small working replacement for Mojang's brigadier command library (not the real one): only the members the project calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A node of the command tree: a literal word or an argument, with the command run when the line ends at it, who may
 * use it, its children, and optionally a node whose children follow it instead (a redirect, e.g. an alias).
 */
public abstract class CommandNode<S> implements Comparable<CommandNode<S>> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;
    private final CommandNode<S> redirect;

    protected CommandNode(final Command<S> command, final Predicate<S> requirement, final CommandNode<S> redirect) {
        this.command = command;
        this.requirement = requirement;
        this.redirect = redirect;
    }

    /** The literal, or the argument's name. */
    public abstract String getName();

    /** How the node shows in usage text: the literal, or "<name>". */
    public abstract String getUsageText();

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    public CommandNode<S> getChild(final String name) {
        return children.get(name);
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public boolean canUse(final S source) {
        return requirement.test(source);
    }

    /**
     * Adds a child; a child of the same name already there is merged with it (the new command, if any, wins and the
     * grandchildren are added to it).
     */
    public void addChild(final CommandNode<S> node) {
        if (node instanceof RootCommandNode) {
            throw new UnsupportedOperationException("Cannot add a RootCommandNode as a child to any other CommandNode");
        }
        final CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) {
            existing.command = node.getCommand();
        }
        for (final CommandNode<S> grandchild : node.getChildren()) {
            existing.addChild(grandchild);
        }
    }

    /** Literals sort before arguments, then by name. */
    @Override
    public int compareTo(final CommandNode<S> other) {
        final boolean literal = this instanceof LiteralCommandNode;
        if (literal == other instanceof LiteralCommandNode) {
            return getName().compareTo(other.getName());
        }
        return literal ? -1 : 1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getUsageText() + "]";
    }
}
