// Stand-in for Minecraft's styled character sink (not the real game): only the members the project calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives text one code point at a time; returning false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
