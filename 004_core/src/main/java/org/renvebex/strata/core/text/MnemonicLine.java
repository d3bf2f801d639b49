package org.renvebex.strata.core.text;

import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextStyle;

/// 
/// One line's plain glyph run plus its mnemonic twin, which underlines the mnemonic
/// character (see [Mnemonics]).
/// 
@SuppressWarnings("unused")
public record MnemonicLine(TextLine plain, TextLine marked, int mnemonic) {

    /// 
    /// An empty line without a mnemonic
    public static final MnemonicLine EMPTY = new MnemonicLine(TextLine.EMPTY, TextLine.EMPTY, Mnemonics.NONE);

    /// 
    /// Build the mnemonic twins for a label.
    /// 
    /// @param text    The label
    /// @param style   The text style
    /// @param metrics The text measurer
    /// @return The mnemonic twins
    public static MnemonicLine of(final Text text, final TextStyle style, final TextMetrics metrics) {
        // Markers are parsed after style resolution, so they apply to the text that is actually
        // displayed.
        final var parsed = Mnemonics.parse(text.resolve(style));
        final var plain = TextLine.of(parsed.plain(), style, metrics);
        // Without a mnemonic both twins are the same TextLine, so no second layout is made.
        final var marked = parsed.mnemonic() == Mnemonics.NONE ? plain : TextLine.of(parsed.marked(), style, metrics);
        return new MnemonicLine(plain, marked, parsed.mnemonic());
    }

    /// 
    /// The line for the current mnemonic visibility.
    /// 
    /// @param showMnemonic Whether the mnemonic underline shows
    /// @return The mnemonic or plain line
    public TextLine line(final boolean showMnemonic) {
        return showMnemonic ? marked : plain;
    }
}
