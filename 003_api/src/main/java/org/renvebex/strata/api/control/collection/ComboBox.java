package org.renvebex.strata.api.control.collection;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.item.ItemSource;
import org.renvebex.strata.api.control.attribute.item.SingleSelection;
import org.renvebex.strata.api.control.attribute.popup.Openable;
import org.renvebex.strata.api.control.attribute.value.Validatable;
import org.renvebex.strata.api.text.Text;

/**
 * A control that shows one of the items of a {@link List} and lets the user pick another one from a {@link #open() popup}.
 *
 * @param <T> The value type used by the combo box
 */
public interface ComboBox<T> extends Component<ComboBox<T>>, Focusable<ComboBox<T>>, HasCursor<ComboBox<T>>, HasTooltip<ComboBox<T>>,
        HasContextMenu<ComboBox<T>>, ItemSource<T, ComboBox<T>>, SingleSelection<T, ComboBox<T>>, Openable<ComboBox<T>>,
        Validatable<ComboBox<T>> {

    /**
     * Name of the style to use for the normal state.
     */
    String STYLE_NORMAL = "combobox.normal";

    /**
     * Name of the style to use for the hovered state.
     */
    String STYLE_HOVERED = "combobox.hovered";

    /**
     * Name of the style to use for when the combo box is disabled.
     */
    String STYLE_DISABLED = "combobox.disabled";

    /**
     * Name of the style to use for when the combo box is invalid.
     */
    String STYLE_INVALID = "combobox.invalid";

    /**
     * Name of the style to use for the expanded backing panel.
     */
    String STYLE_POPUP = "combobox.popup";

    /**
     * Name of the style to use for the text that appears inside the button.
     */
    String STYLE_TEXT = "combobox.text";

    /**
     * Name of the style to use for the text that appears inside the button when the combo box is disabled.
     */
    String STYLE_TEXT_DISABLED = "combobox.text.disabled";

    /**
     * Name of the style to use for the button's padding.
     */
    String STYLE_PADDING = "combobox.padding";

    /**
     * The default maximum number of visible options when the combo box is expanded.
     */
    int DEFAULT_MAX_VISIBLE_OPTIONS = 8;

    /**
     * {@inheritDoc}
     */
    @Override
    List<T> items();

    /**
     * {@inheritDoc}
     */
    @Override
    ComboBox<T> setItems(List<? extends T> items);

    /**
     * Sets the {@link Function label function} used when displaying items in the combo box button and popup cells.
     *
     * @param labelFunction The label function to use
     * @return This, for chaining
     */
    ComboBox<T> setLabelFunction(Function<? super T, ?> labelFunction);

    /**
     * The placeholder shown while nothing is selected.
     *
     * @return The placeholder currently used
     */
    Text placeholder();

    /**
     * Sets the placeholder shown while nothing is selected.
     *
     * @param placeholder The placeholder to display
     * @return This, for chaining
     */
    ComboBox<T> setPlaceholder(Text placeholder);

    /**
     * Sets the placeholder shown while nothing is selected.
     *
     * @param placeholder The placeholder to display
     * @return This, for chaining
     */
    default ComboBox<T> setPlaceholder(String placeholder) {
        // Wraps the plain string with Text.of and delegates, so implementations only need to
        // handle the Text overload.
        return this.setPlaceholder(Text.of(placeholder));
    }

    /**
     * Sets the {@link Function type-ahead function} used to match keyboard presses to items.
     *
     * @param typeAhead The type-ahead function to use
     * @return This, for chaining
     */
    ComboBox<T> setTypeAhead(Function<? super T, ?> typeAhead);

    /**
     * {@inheritDoc}
     */
    @Override
    Optional<T> selected();

    /**
     * {@inheritDoc}
     */
    @Override
    int selectedIndex();

    /**
     * {@inheritDoc}
     */
    @Override
    ComboBox<T> select(int index);

    /**
     * {@inheritDoc}
     */
    @Override
    ComboBox<T> selectItem(T item);

    /**
     * The maximum number of items in the expanded popup panel shown before the panel scrolls.
     *
     * @return The maximum number of items visible before scrolling
     */
    int maxVisibleOptions();

    /**
     * Sets the maximum number of items in the expanded popup panel shown before the panel scrolls.
     *
     * @param maxVisibleOptions The maximum number of items visible before scrolling
     * @return This, for chaining
     */
    ComboBox<T> setMaxVisibleOptions(int maxVisibleOptions);

    /**
     * {@inheritDoc}
     */
    @Override
    boolean isOpen();

    /**
     * {@inheritDoc}
     */
    @Override
    ComboBox<T> open();

    /**
     * {@inheritDoc}
     */
    @Override
    ComboBox<T> close();
}
