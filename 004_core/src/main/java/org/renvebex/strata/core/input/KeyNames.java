package org.renvebex.strata.core.input;

import java.util.ArrayList;
import java.util.Locale;

import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyStroke;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.text.Text;

/**
 * Human-readable names for key strokes.
 */
public final class KeyNames {

    private KeyNames() {
    }

    /**
     * The label of a stroke: modifiers in a fixed order, then the key.
     *
     * @param stroke           the key stroke
     * @param shortcutModifier what SHORTCUT resolves to
     * @return the label
     */
    public static Text text(KeyStroke stroke, Modifier shortcutModifier) {
        // SHORTCUT is resolved first so the label shows the concrete modifier it stands for.
        var held = stroke.resolve(shortcutModifier);
        var parts = new ArrayList<Text>();
        var separator = Text.translatable("strata.modifier.separator");
        // The order is fixed here, independent of how the stroke stores its modifiers, so equal
        // strokes always read the same; each modifier is followed by the separator, so the key
        // comes last.
        for (var modifier : new Modifier[]{Modifier.CONTROL, Modifier.ALT, Modifier.SHIFT, Modifier.SUPER}) {
            if (held.has(modifier)) {
                parts.add(Text.translatable("strata.modifier." + modifier.name().toLowerCase(Locale.ROOT)));
                parts.add(separator);
            }
        }
        parts.add(key(stroke.key()));
        return Text.concat(parts);
    }

    /**
     * The label of a key, with keypad keys distinguished from their main-row twins.
     *
     * @param key the key
     * @return the label
     */
    public static Text key(Key key) {
        var literal = literal(key);
        if (literal != null) {
            return Text.of(literal);
        }
        // This range test relies on the Key enum declaring every keypad key between KP_0 and
        // KP_EQUALS; keypad keys with a literal of their own, such as KP_MULTIPLY, return above.
        if (key.compareTo(Key.KP_0) >= 0 && key.compareTo(Key.KP_EQUALS) <= 0) {
            var own = literal(keypadMain(key));
            return Text.translatable("strata.key.keypad",
                    own != null ? Text.of(own) : Text.translatable("strata.key." + key.name().substring(3).toLowerCase(Locale.ROOT)));
        }
        return Text.translatable("strata.key." + key.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The main-row key a keypad key mirrors.
     */
    private static Key keypadMain(Key key) {
        return switch (key) {
            case KP_0 -> Key.NUM_0;
            case KP_1 -> Key.NUM_1;
            case KP_2 -> Key.NUM_2;
            case KP_3 -> Key.NUM_3;
            case KP_4 -> Key.NUM_4;
            case KP_5 -> Key.NUM_5;
            case KP_6 -> Key.NUM_6;
            case KP_7 -> Key.NUM_7;
            case KP_8 -> Key.NUM_8;
            case KP_9 -> Key.NUM_9;
            case KP_DECIMAL -> Key.PERIOD;
            case KP_DIVIDE -> Key.SLASH;
            case KP_SUBTRACT -> Key.MINUS;
            case KP_EQUALS -> Key.EQUALS;
            // Keys without a main-row twin map to themselves, so literal then usually yields null.
            default -> key;
        };
    }

    /**
     * The untranslated label of a key, where the label is the key itself: letters, digits, function
     * keys and punctuation; words are translated.
     */
    private static String literal(Key key) {
        // The A..Z, NUM_0..NUM_9 and F1..F12 ranges assume those constants are contiguous in the
        // Key enum.
        if (key.compareTo(Key.A) >= 0 && key.compareTo(Key.Z) <= 0) {
            return key.name();
        }
        if (key.compareTo(Key.NUM_0) >= 0 && key.compareTo(Key.NUM_9) <= 0) {
            // Drops the "NUM_" prefix, so NUM_7 reads "7".
            return key.name().substring(4);
        }
        if (key.compareTo(Key.F1) >= 0 && key.compareTo(Key.F12) <= 0) {
            return key.name();
        }
        return switch (key) {
            case APOSTROPHE -> "'";
            case COMMA -> ",";
            case MINUS -> "-";
            case PERIOD -> ".";
            case SLASH -> "/";
            case SEMICOLON -> ";";
            case EQUALS -> "=";
            case LEFT_BRACKET -> "[";
            case BACKSLASH -> "\\";
            case RIGHT_BRACKET -> "]";
            case GRAVE -> "`";
            case KP_MULTIPLY -> "*";
            case KP_ADD -> "+";
            default -> null;
        };
    }
}
