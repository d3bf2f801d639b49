// Stand-in for Minecraft's StringDecomposer (not the real game): only the members the project calls.
package net.minecraft.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Walks text code point by code point, decoding legacy {@code §} codes. */
public final class StringDecomposer {
    private StringDecomposer() {
    }

    /**
     * Feeds {@code text} to {@code sink} in {@code base} style; a {@code §} code changes the style of what follows,
     * an unknown code is dropped. Returns false when the sink stopped the walk.
     */
    public static boolean iterateFormatted(final String text, final Style base, final FormattedCharSink sink) {
        Style style = base;
        for (int i = 0; i < text.length(); ) {
            final int codePoint = text.codePointAt(i);
            if (codePoint == '\u00a7') {
                if (i + 1 < text.length()) {
                    // In the real method §r returns to the base style; here it goes through
                    // applyFormat like any code.
                    final ChatFormatting format = ChatFormatting.getByCode(text.charAt(i + 1));
                    if (format != null) {
                        style = style.applyFormat(format);
                    }
                }
                i += 2;
                continue;
            }
            if (!sink.accept(i, style, codePoint)) {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return true;
    }

    /** Feeds every part of {@code text}, each in its own style over {@code base}. */
    public static boolean iterateFormatted(final FormattedText text, final Style base, final FormattedCharSink sink) {
        return text.visit((style, part) -> iterateFormatted(part, style, sink), base);
    }
}
