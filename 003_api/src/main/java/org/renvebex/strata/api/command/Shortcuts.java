package org.renvebex.strata.api.command;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.Subscription;

/** Keyboard shortcuts for commands. */
public interface Shortcuts {

  /** Registers a shortcut for the command. Unsubscribe to remove. */
  Subscription add(Command command);

  /** Registers a shortcut for the command, tied to the given component. Unsubscribe to remove. */
  Subscription add(Component<?> scope, Command command);
}
