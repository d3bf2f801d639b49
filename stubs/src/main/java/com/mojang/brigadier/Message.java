// Small working replacement for Mojang's brigadier command library (not the real one): only the members the project calls.
package com.mojang.brigadier;

/** Text of a command error or suggestion tooltip; Minecraft's chat component is one. */
public interface Message {
    String getString();
}
