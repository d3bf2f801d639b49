package org.renvebex.strata.api.control.button;

import java.util.function.Function;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.item.ItemSource;
import org.renvebex.strata.api.control.attribute.item.SingleSelection;
import org.renvebex.strata.api.control.attribute.text.HasText;
import org.renvebex.strata.api.text.Text;

/**
 * Button that cycles through values.
 *
 * <p>Implements single selection over a list of items and can display a value
 * computed by a custom label function.</p>
 */
public interface CycleButton<T> extends Component<CycleButton<T>>,
        Focusable<CycleButton<T>>,
        HasCursor<CycleButton<T>>,
        HasTooltip<CycleButton<T>>,
        HasContextMenu<CycleButton<T>>,
        HasText<CycleButton<T>>,
        ItemSource<T, CycleButton<T>>,
        SingleSelection<T, CycleButton<T>> {

  @Override
  Text text();

  @Override
  CycleButton<T> setText(final Text text);

  /**
   * The function maps the current value to what is shown, and may return any object.
   */
  CycleButton<T> setValueLabelFunction(final Function<? super T, ?> labelFunction);

  /**
   * Moves the selection by the given number of steps; a negative count presumably moves backwards.
   */
  CycleButton<T> cycle(final int steps);
}
