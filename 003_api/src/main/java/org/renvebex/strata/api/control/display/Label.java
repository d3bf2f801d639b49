/*
 * Declares a text component whose text, style, scale, overflow, wrapping, mnemonic parsing and
 * horizontal alignment can each be set, with State as an immutable snapshot of text, style,
 * wrapping and alignment.
 */
package org.renvebex.strata.api.control.display;

import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.text.HasText;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextOverflow;
import org.renvebex.strata.api.text.TextStyle;

/**
 * Plain text widget rendering text in a text style.
 *
 * <p>Style keys: {@code label.text} (the text style).
 */
public interface Label extends Component<Label>, HasCursor<Label>, HasTooltip<Label>, HasContextMenu<Label>, HasText<Label> {

    String STYLE_TEXT = "label.text";

    @Override
    Text text();

    @Override
    Label setText(Text text);

    float textScale();

    Label setTextScale(float textScale);

    TextOverflow overflow();

    Label setOverflow(TextOverflow overflow);

    TextStyle style();

    Label setStyle(TextStyle style);

    boolean isMnemonicParsing();

    Label setMnemonicParsing(boolean mnemonicParsing);

    /**
     * Whether the text wraps.
     */
    boolean wraps();

    Label setWrap(boolean wraps);

    /**
     * The horizontal placement of the text within the label bounds.
     */
    HorizontalAlignment textAlignment();

    Label setTextAlignment(HorizontalAlignment textAlignment);

    /**
     * Text scale, overflow and mnemonic parsing are left out of this snapshot.
     */
    record State(
            Text text,
            TextStyle style,
            boolean wraps,
            HorizontalAlignment textAlignment
    ) {

        /**
         * Text and alignment must be non-null, while style is not checked and may be null.
         */
        public State {
            Objects.requireNonNull(text, "text");
            Objects.requireNonNull(textAlignment, "textAlignment");
        }

    }
}
