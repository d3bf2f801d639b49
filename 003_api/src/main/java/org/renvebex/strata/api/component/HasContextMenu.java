package org.renvebex.strata.api.component;

import java.util.Optional;

import org.renvebex.strata.api.control.attribute.popup.Popup;
import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueRequestEvent;

/** The context-menu aspect, symmetric with {@link HasTooltip}: a {@link Popup} a component offers for itself. */
public interface HasContextMenu<S extends HasContextMenu<S>> extends EventTarget<S> {

  /** Asks for the context menu to show for a component. */
  EventType<ValueRequestEvent<HasContextMenu<?>, Popup<?>>> SHOW_CONTEXT_MENU = EventType.valueRequest("has_context_menu.show");

  /** This component's own menu, if any. */
  Optional<Popup<?>> contextMenu();

  /** Sets this component's context menu. */
  S setContextMenu(Popup<?> contextMenu);
}
