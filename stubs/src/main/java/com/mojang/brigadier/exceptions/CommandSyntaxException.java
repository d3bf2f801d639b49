// Small working replacement for Mojang's brigadier command library (not the real one): only the members the project calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/**
 * A command line that doesn't parse, or a command that refuses to run. {@link #getMessage()} is the message and,
 * when the place in the line is known, "at position N: ...text<--[HERE]".
 */
public class CommandSyntaxException extends Exception {
    /** How many characters of the line before the error {@link #getContext()} shows. */
    public static final int CONTEXT_AMOUNT = 10;
    /** The parser's own errors; a host may put in a subclass with other wording. */
    public static BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private static final long serialVersionUID = 1L;

    private final transient CommandExceptionType type;
    private final transient Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(final CommandExceptionType type, final Message message) {
        // This always records a stack trace, unlike real brigadier, which skips it when its static
        // ENABLE_STACK_TRACES is false.
        this(type, message, null, -1);
    }

    public CommandSyntaxException(final CommandExceptionType type, final Message message, final String input,
                                  final int cursor) {
        super(message.getString());
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        final String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }

    public Message getRawMessage() {
        return message;
    }

    /** The line up to the error (at most {@link #CONTEXT_AMOUNT} characters) marked "<--[HERE]", or null. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        final int at = Math.min(cursor, input.length());
        final int from = Math.max(0, at - CONTEXT_AMOUNT);
        return (from > 0 ? "..." : "") + input.substring(from, at) + "<--[HERE]";
    }

    public CommandExceptionType getType() {
        return type;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
