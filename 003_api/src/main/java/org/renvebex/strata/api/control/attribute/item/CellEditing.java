package org.renvebex.strata.api.control.attribute.item;

import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;

/**
 * The editable-cell feature, shared by views whose cells can be edited. Committing an edit is a
 * request-report pair: {@link #EDIT_CELL} asks, {@link #CELL_EDITED} reports.
 *
 * @param <T> the view's row type
 * @param <S> the instance type
 */
public interface CellEditing<T, S extends CellEditing<T, S>> extends EventTarget<S> {

  /** A request to commit an edit. */
  EventType<ValueRequestEvent<CellEditing<?, ?>, Object>> EDIT_CELL =
      EventType.valueRequest("cell_editing.edit");

  /** An edit was committed. */
  EventType<ValueEvent<CellEditing<?, ?>, Object>> CELL_EDITED =
      EventType.valueReport("cell_editing.edited");

  /**
   * Whether a cell is currently being edited.
   *
   * @return true if a cell is being edited
   */
  boolean isEditing();

  /**
   * Cancels the current edit, if any.
   *
   * @return the instance, for chaining
   */
  S cancelEdit();
}
