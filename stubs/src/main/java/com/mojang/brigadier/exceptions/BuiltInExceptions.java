// Small working replacement for Mojang's brigadier command library (not the real one): only the members the project calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/** The parser's errors (numbers out of range, bad values, unknown commands), in plain English. */
public class BuiltInExceptions {
    private static Dynamic2CommandExceptionType bound(final String kind, final String relation) {
        return new Dynamic2CommandExceptionType((found, limit) ->
            new LiteralMessage(kind + " must not be " + relation + " " + limit + ", found " + found));
    }

    private static DynamicCommandExceptionType invalid(final String kind) {
        return new DynamicCommandExceptionType(value -> new LiteralMessage("Invalid " + kind + " '" + value + "'"));
    }

    private static SimpleCommandExceptionType expected(final String what) {
        return new SimpleCommandExceptionType(new LiteralMessage("Expected " + what));
    }

    /**
     * Each instance builds its own exception types, whereas brigadier keeps them in static
     * constants shared by all instances, so the type from one instance is not the same object as
     * the matching type from another.
     */
    private final Dynamic2CommandExceptionType integerTooLow = bound("Integer", "less than");
    private final Dynamic2CommandExceptionType integerTooHigh = bound("Integer", "more than");
    private final Dynamic2CommandExceptionType longTooLow = bound("Long", "less than");
    private final Dynamic2CommandExceptionType longTooHigh = bound("Long", "more than");
    private final Dynamic2CommandExceptionType floatTooLow = bound("Float", "less than");
    private final Dynamic2CommandExceptionType floatTooHigh = bound("Float", "more than");
    private final Dynamic2CommandExceptionType doubleTooLow = bound("Double", "less than");
    private final Dynamic2CommandExceptionType doubleTooHigh = bound("Double", "more than");
    private final DynamicCommandExceptionType literalIncorrect =
        new DynamicCommandExceptionType(literal -> new LiteralMessage("Expected literal " + literal));
    private final SimpleCommandExceptionType readerExpectedStartOfQuote = expected("quote to start a string");
    private final SimpleCommandExceptionType readerExpectedEndOfQuote = expected("quote to end a string");
    private final DynamicCommandExceptionType readerInvalidEscape = new DynamicCommandExceptionType(c ->
        new LiteralMessage("Invalid escape sequence '" + c + "' in quoted string"));
    private final DynamicCommandExceptionType readerInvalidBool = invalid("bool, expected true or false but found");
    private final DynamicCommandExceptionType readerInvalidInt = invalid("integer");
    private final DynamicCommandExceptionType readerInvalidLong = invalid("long");
    private final DynamicCommandExceptionType readerInvalidFloat = invalid("float");
    private final DynamicCommandExceptionType readerInvalidDouble = invalid("double");
    private final SimpleCommandExceptionType readerExpectedBool = expected("bool");
    private final SimpleCommandExceptionType readerExpectedInt = expected("integer");
    private final SimpleCommandExceptionType readerExpectedLong = expected("long");
    private final SimpleCommandExceptionType readerExpectedFloat = expected("float");
    private final SimpleCommandExceptionType readerExpectedDouble = expected("double");
    private final DynamicCommandExceptionType readerExpectedSymbol =
        new DynamicCommandExceptionType(symbol -> new LiteralMessage("Expected '" + symbol + "'"));
    private final SimpleCommandExceptionType dispatcherUnknownCommand =
        new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private final SimpleCommandExceptionType dispatcherUnknownArgument =
        new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private final SimpleCommandExceptionType dispatcherExpectedArgumentSeparator =
        expected("whitespace to end one argument, but found trailing data");

    /**
     * Brigadier's class implements BuiltInExceptionProvider and also offers
     * dispatcherParseException; this stub implements no interface and has no such member.
     */
    public Dynamic2CommandExceptionType integerTooLow() {
        return integerTooLow;
    }

    public Dynamic2CommandExceptionType integerTooHigh() {
        return integerTooHigh;
    }

    public Dynamic2CommandExceptionType longTooLow() {
        return longTooLow;
    }

    public Dynamic2CommandExceptionType longTooHigh() {
        return longTooHigh;
    }

    public Dynamic2CommandExceptionType floatTooLow() {
        return floatTooLow;
    }

    public Dynamic2CommandExceptionType floatTooHigh() {
        return floatTooHigh;
    }

    public Dynamic2CommandExceptionType doubleTooLow() {
        return doubleTooLow;
    }

    public Dynamic2CommandExceptionType doubleTooHigh() {
        return doubleTooHigh;
    }

    public DynamicCommandExceptionType literalIncorrect() {
        return literalIncorrect;
    }

    public SimpleCommandExceptionType readerExpectedStartOfQuote() {
        return readerExpectedStartOfQuote;
    }

    public SimpleCommandExceptionType readerExpectedEndOfQuote() {
        return readerExpectedEndOfQuote;
    }

    public DynamicCommandExceptionType readerInvalidEscape() {
        return readerInvalidEscape;
    }

    public DynamicCommandExceptionType readerInvalidBool() {
        return readerInvalidBool;
    }

    public DynamicCommandExceptionType readerInvalidInt() {
        return readerInvalidInt;
    }

    public DynamicCommandExceptionType readerInvalidLong() {
        return readerInvalidLong;
    }

    public DynamicCommandExceptionType readerInvalidFloat() {
        return readerInvalidFloat;
    }

    public DynamicCommandExceptionType readerInvalidDouble() {
        return readerInvalidDouble;
    }

    public SimpleCommandExceptionType readerExpectedBool() {
        return readerExpectedBool;
    }

    public SimpleCommandExceptionType readerExpectedInt() {
        return readerExpectedInt;
    }

    public SimpleCommandExceptionType readerExpectedLong() {
        return readerExpectedLong;
    }

    public SimpleCommandExceptionType readerExpectedFloat() {
        return readerExpectedFloat;
    }

    public SimpleCommandExceptionType readerExpectedDouble() {
        return readerExpectedDouble;
    }

    public DynamicCommandExceptionType readerExpectedSymbol() {
        return readerExpectedSymbol;
    }

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return dispatcherUnknownCommand;
    }

    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return dispatcherUnknownArgument;
    }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return dispatcherExpectedArgumentSeparator;
    }
}
