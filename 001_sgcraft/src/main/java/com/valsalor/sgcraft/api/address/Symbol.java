package com.valsalor.sgcraft.api.address;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Optional;

/// One of the 39 symbols on a gate, written as one character: `@` (the point of origin of Giza, index 0), the
/// letters, the digits, then `+` and `.` (indexes 37 and 38). Every symbol but `@` names positions.
public record Symbol(int index) {

    /// The characters in index order.
    private static final String CHARACTERS = "@ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+.";
    /**
     * 39: @, 26 letters, 10 digits, + and .; an index is a position in CHARACTERS, so their order
     * must not change.
     */
    public static final int COUNT = CHARACTERS.length();
    public static final Symbol GIZA = new Symbol(0);

    /// Written as its character.
    public static final Codec<Symbol> CODEC = Codec.STRING.comapFlatMap(
            text -> text.length() == 1 ? of(text.charAt(0)).map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "No symbol " + text))
                    : DataResult.error(() -> "A symbol is one character, not \"" + text + "\""),
            Symbol::toString);

    public Symbol {
        // Keeps every index within 0 to 38, so character() never reads past CHARACTERS.
        if (index < 0 || index >= COUNT) {
            throw new IllegalArgumentException("No symbol has index " + index);
        }
    }

    /// The symbol written as `character`; letters may be given in lower case.
    public static Optional<Symbol> of(final char character) {
        // Upper-casing lets 'a' read as A; @, digits, + and . stay as they are, and any other
        // character gives -1.
        final int index = CHARACTERS.indexOf(Character.toUpperCase(character));
        return index < 0 ? Optional.empty() : Optional.of(new Symbol(index));
    }

    public char character() {
        return CHARACTERS.charAt(this.index);
    }

    @Override
    public String toString() {
        return String.valueOf(this.character());
    }
}
