// Small working replacement for Mojang's brigadier command library (not the real one): only the members the project calls.
package com.mojang.brigadier.exceptions;

/** A kind of command error; its instances make {@link CommandSyntaxException}s. */
public interface CommandExceptionType {
}
