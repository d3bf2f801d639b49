/*
 * Holds an ordered list of radio buttons with a parallel list of values, plus the single selected
 * button. choose is the only place the selection changes: it reports TOGGLED false to the old
 * button and true to the new one, then fires a group SELECTED event carrying the new and old
 * indices. updateTabStops keeps exactly one tab stop in the group, the selected button or else the
 * first enabled one, and runs after every change to the buttons or the selection. The event
 * dispatcher is created on the first subscription.
 */
package org.renvebex.strata.core.control.button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.control.attribute.item.Selection;
import org.renvebex.strata.api.control.button.RadioButton;
import org.renvebex.strata.api.control.button.RadioGroup;
import org.renvebex.strata.api.event.Event;
import org.renvebex.strata.api.event.EventHandler;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.event.cause.CauseFrame;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.core.event.EventDispatcher;
import org.renvebex.strata.core.event.ValueEventImpl;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

public final class RadioGroupImpl<T> implements RadioGroup<T> {

  private final ComponentFactoryImpl ui;
  /**
   * buttons and values are index-aligned; add, remove and clear always change both. view is a
   * read-only live view of buttons.
   */
  private final List<RadioButtonImpl> buttons;
  private final List<RadioButton> view;
  private final List<T> values;
  private EventDispatcher dispatcher;
  private RadioButtonImpl selected;
  /**
   * The button being selected during a choose call that is still running. If a TOGGLED handler
   * re-enters choose, that button is not told it was deselected, because it was never told it was
   * selected.
   */
  private RadioButtonImpl arriving;

  public RadioGroupImpl(ComponentFactoryImpl ui) {
    this.ui = Objects.requireNonNull(ui, "ui");
    this.buttons = new ArrayList<>();
    this.view = Collections.unmodifiableList(this.buttons);
    this.values = new ArrayList<>();
  }

  // RadioGroup<T>

  public RadioButton add(Text text, T value) {
    RadioButtonImpl button = new RadioButtonImpl(this.ui, this, text);
    this.buttons.add(button);
    this.values.add(value);
    updateTabStops();
    return button;
  }

  // RadioGroup<T>

  public RadioGroup<T> remove(RadioButton button) {
    // Buttons of another implementation or group are ignored.
    if (!(button instanceof RadioButtonImpl impl) || !this.buttons.contains(impl)) {
      return this;
    }
    // Removing the selected button first clears the selection, so TOGGLED and SELECTED are fired
    // while the button is still listed. before is then -1.
    if (impl == this.selected) {
      choose(null);
    }
    int before = this.buttons.indexOf(this.selected);
    int index = this.buttons.indexOf(impl);
    this.buttons.remove(index);
    this.values.remove(index);
    updateTabStops();
    // The selected button moves down one place. Example: selected at 3, removing 1 fires SELECTED
    // with index 2 and previous index 3, although the same button stays selected.
    if (this.selected != null && index < before) {
      fireSelected(this.selected, before - 1, before);
    }
    return this;
  }

  // RadioGroup<T>

  public RadioGroup<T> clear() {
    // Deselecting first fires the events while the buttons still exist; with no buttons left, no
    // tab stops need updating.
    if (this.selected != null) choose(null);
    this.buttons.clear();
    this.values.clear();
    return this;
  }

  boolean contains(RadioButtonImpl button) {
    return this.buttons.contains(button);
  }

  /**
   * With nothing selected and every button disabled, no button becomes a tab stop.
   */
  void updateTabStops() {
    RadioButtonImpl stop = this.selected;

    for (int i = 0; stop == null && i < this.buttons.size(); i++) {
      if (this.buttons.get(i).isEnabled()) {
        stop = this.buttons.get(i);
      }
    }
    for (RadioButtonImpl button : this.buttons) {
      button.groupTabStop(button == stop);
    }
  }

  // RadioGroup<T>

  public List<RadioButton> buttons() {
    return this.view;
  }

  // RadioGroup<T>

  public T value(int position) {
    return this.values.get(position);
  }

  // RadioGroup<T>

  public Optional<RadioButton> selectedButton() {
    return Optional.ofNullable(this.selected);
  }

  // RadioGroup<T>

  public Optional<T> selected() {
    // A selected button whose value is null still gives an empty Optional.
    return this.selected == null ? Optional.empty()
      : Optional.ofNullable(this.values.get(this.buttons.indexOf(this.selected)));
  }

  // RadioGroup<T>

  public int selectedIndex() {
    // -1 when nothing is selected.
    return this.buttons.indexOf(this.selected);
  }

  // RadioGroup<T>

  @Override
  public RadioGroup<T> select(int position) {
    // -1 clears the selection; any other out-of-range position throws IndexOutOfBoundsException.
    if (position != -1) Objects.checkIndex(position, this.buttons.size());
    choose(position == -1 ? null : this.buttons.get(position));
    return this;
  }

  // RadioGroup<T>

  @Override
  public RadioGroup<T> selectItem(T value) {
    // Matches the first equal value. An unknown value gives -1, which clears the selection.
    return select(this.values.indexOf(value));
  }

  // RadioGroup<T>

  @Override
  public <E extends Event> RadioGroup<T> onEvent(EventType<E> type,
    int priority,
    EventHandler<? super E> handler) {
    subscribe(type, priority, handler);
    return this;
  }

  public <E extends Event> Subscription subscribe(EventType<E> type, int priority,
    EventHandler<? super E> handler) {
    if (this.dispatcher == null) this.dispatcher = new EventDispatcher();
    return this.dispatcher.subscribe(type, priority, handler);
  }

  boolean isSelected(RadioButtonImpl button) {
    return this.selected == button;
  }

  void choose(RadioButtonImpl button) {
    RadioButtonImpl previous = this.selected;
    // Does nothing when the button is already selected or does not belong to the group.
    if (previous != button && (button == null || this.buttons.contains(button))) {
      RadioButtonImpl told = previous == this.arriving ? null : previous;
      this.selected = button;
      this.arriving = button;
      updateTabStops();
      if (told != null) {
        // The deselection is reported inside a cause frame carrying the group. If a handler
        // changes the selection meanwhile, the outer call stops.
        try (CauseFrame frame = this.ui.causes().pushFrame().push(this)) {
          told.reportToggled(false);
        }
        if (this.selected != button) return;
      }
      this.arriving = null;
      if (button != null) {
        button.reportToggled(true);
        if (this.selected != button) return;
      }
      // Target example: clearing a selection of button 2 fires with target 2, index -1 and
      // previous index 2.
      fireSelected(button != null ? button : (told != null ? told : previous),
        this.buttons.indexOf(button), this.buttons.indexOf(told));
    }
  }

  private void fireSelected(RadioButtonImpl target, int index, int previous) {
    // The event is built only when a SELECTED handler exists.
    if (this.dispatcher == null || !this.dispatcher.hasHandlers(SELECTED)) return;

    ValueEventImpl<Selection<?, ?>, Integer> event = new ValueEventImpl<>(target, this,
      index, previous);
    event.setCauses(this.ui.causes());
    this.dispatcher.fire(SELECTED, event);
  }

  /**
   * Searches at most count - 1 neighbours and never returns to the start. Example: count 4, start
   * 0, direction -1 first tries floorMod(-1, 4) = 3. Detached, hidden and disabled buttons are
   * skipped; false means no candidate was found.
   */
  boolean moveFrom(RadioButtonImpl from, int direction) {
    int count = this.buttons.size();
    int start = this.buttons.indexOf(from);
    if (start < 0) return false;

    for (int step = 1; step < count; step++) {
      RadioButtonImpl next = this.buttons.get(Math.floorMod(start + step * direction, count));
      if (next.isAttached() && next.isVisible() && next.isEnabled()) {
        next.userSelect(true);
        return true;
      }
    }
    return false;
  }
}
