package org.renvebex.strata.core.control.collection;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.item.Activatable;
import org.renvebex.strata.api.control.attribute.item.CellEditing;
import org.renvebex.strata.api.control.attribute.item.MultiSelection;
import org.renvebex.strata.api.control.attribute.item.RowView;
import org.renvebex.strata.api.control.attribute.item.SelectionMode;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

/**
 * Shared plumbing for {@link BuiltInComposite composites} that host a {@link ListViewImpl}:
 *
 * <ul>
 *   <li>Construction builds the view, anchors it to fill the content area, wires the routes, and
 *       registers focus delegation;</li>
 *   <li>The row-view, multi-selection, activation, and cell-editing methods simply forward to the view.</li>
 * </ul>
 *
 * The view and the edit session are final, package-private fields, so a host keeps exactly one of each.
 * Subclasses supply {@link #row} for the cell factory and {@link #startEdit} to begin a cell edit.
 *
 * @param <T> The value type.
 * @param <E> The element fed to the view.
 * @param <S> The self type.
 */
abstract class ListBackedControl<T, E, S extends Component<S> & RowView<S> & MultiSelection<T, S> & Activatable<S> & CellEditing<T, S>>
        extends BuiltInComposite<S> implements RowView<S>, MultiSelection<T, S>, Activatable<S>, CellEditing<T, S> {

  /**
   * The view hosting the rows.
   */
  final ListViewImpl<E> list;

  /**
   * The shared edit engine.
   */
  final CellEditSession session;

  /**
   * Builds the view, fills the content area, wires its routes and its cell edits, and delegates
   * keyboard focus to it.
   *
   * @param ui the component factory
   */
  ListBackedControl(final ComponentFactoryImpl ui) {
    super(ui);

    // The cell factory is a method reference to the abstract row, so subclass state that row reads
    // is not yet initialised while this super constructor runs; row must not be called here.
    this.list = new ListViewImpl<>(ui, this::row);
    list.setAnchor(Anchor.FILL);
    // Focus given to this composite passes on to the view, so keyboard navigation lands on the
    // rows rather than the host.
    setFocusDelegate(list);

    // A user pick goes through the host as a request, while a change already applied is only
    // reported, and only when reportsSelection allows it.
    list.route(this::userSelect, this::userActivate, (index, previous) -> {
      if (reportsSelection()) {
        report(SELECTED, index, previous);
      }
    });
    // The session is created after route but before routeEdits, because the cancel callback below
    // reads it.
    this.session = new CellEditSession(ui);
    list.routeEdits(new ListViewImpl.EditRoute() {
      public boolean edit(int row, float x, int codePoint, Modifiers modifiers) {
        // The view asks the subclass to begin an edit; the result tells it whether an editor
        // actually opened.
        return startEdit(row, x, codePoint, modifiers);
      }
      public void cancel() {
        session.cancel();
      }
    });

    // A multi-selection is applied only once the SELECT_MANY request resolves, and then with the
    // current value captured when the user made it.
    list.routeMany(
            (indexes, current) -> request(SELECT_MANY, indexes, set -> list.applyMany(set, current)),
            (indexes, previous) -> {
              if (reportsSelection()) {
                report(SELECTED_MANY, indexes, previous);
              }
            });
  }

  /**
   * @return the element's row component for the cell factory
   */
  abstract Component<?> row(E element);

  /**
   * Begins a {@link CellEditing cell edit} of {@code row} at {@code x}, with the typed code point
   * and modifiers.
   *
   * @return true when an editor began
   */
  abstract boolean startEdit(int row, float x, int codePoint, Modifiers modifiers);

  public boolean isEditing() {
    return session.isEditing();
  }

  @Override
  public S cancelEdit() {
    session.cancel();
    return self();
  }

  /**
   * Whether a selection change reports (firing {@code SELECTED}/{@code SELECTED_MANY}).
   * @return true if this component reports selection
   */
  boolean reportsSelection() {
    // Subclasses override this to return false and silence SELECTED and SELECTED_MANY, while the
    // selection itself still changes.
    return true;
  }

  /**
   * Routes a user selection of {@code index}: hands it to the host for the {@code SELECT} request,
   * which resolves to the view's own apply step.
   *
   * @param index the index the user chose
   */
  private void userSelect(final int index) {
    // The view's own apply step runs only once the request resolves, so the host can alter or veto
    // the index first.
    request(SELECT, index, list::applySelect);
  }

  /**
   * Routes a user activation: hands it to the host for the {@code ACTIVATE} request, which resolves
   * to reporting {@code ACTIVATED}.
   *
   * @param index the index the user activated
   */
  private void userActivate(final int index) {
    request(ACTIVATE, index, this::applyActivate);
  }

  /**
   * Reports {@code ACTIVATED} for {@code index} when it lies within the items.
   *
   * @param index the activation the request resolved to
   */
  private void applyActivate(final Integer index) {
    // The index may be stale or out of range by the time the request resolves, so it is checked
    // against the current item count and otherwise dropped silently.
    if (Items.isIndex(index, list.items().size())) {
      // ACTIVATED carries the same index as both its new and its previous value.
      report(ACTIVATED, index, index);
    }
  }

  public float rowHeight() {
    return list.rowHeight();
  }

  @Override
  public S setRowHeight(final float rowHeight) {
    list.setRowHeight(rowHeight);
    return self();
  }

  public float rowSpacing() {
    return list.rowSpacing();
  }

  @Override
  public S setRowSpacing(final float rowSpacing) {
    list.setRowSpacing(rowSpacing);
    return self();
  }


  public Text placeholder() {
    return list.placeholder();
  }

  @Override
  public S setPlaceholder(final Text placeholder) {
    list.setPlaceholder(placeholder);
    return self();
  }

  public float scrollY() {
    return list.scrollY();
  }

  @Override
  public S setScrollY(final float scrollY) {
    list.setScrollY(scrollY);
    return self();
  }

  @Override
  public S scrollToIndex(final int index) {
    list.scrollToIndex(index);
    return self();
  }

  public boolean isDragScroll() {
    return list.isDragScroll();
  }

  @Override
  public S setDragScroll(final boolean dragScroll) {
    list.setDragScroll(dragScroll);
    return self();
  }

  public boolean isDeselectable() {
    return list.isDeselectable();
  }

  @Override
  public S setDeselectable(final boolean deselectable) {
    list.setDeselectable(deselectable);
    return self();
  }

  @Override
  public S setActivateOnClick(final boolean activateOnClick) {
    list.setActivateOnClick(activateOnClick);
    return self();
  }

  public int selectedIndex() {
    return list.selectedIndex();
  }

  @Override
  public S select(final int index) {
    list.select(index);
    return self();
  }

  public SelectionMode selectionMode() {
    return list.selectionMode();
  }

  @Override
  public S setSelectionMode(final SelectionMode selectionMode) {
    list.setSelectionMode(selectionMode);
    return self();
  }

  public List<Integer> selectedIndexes() {
    return list.selectedIndexes();
  }

  @Override
  public S selectIndexes(final Collection<Integer> indexes) {
    list.selectIndexes(indexes);
    return self();
  }

  @Override
  public S selectAll() {
    list.selectAll();
    return self();
  }
}
