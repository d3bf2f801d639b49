/*
 * Gives a control an optional command; the setter returns the control's own type, so chained calls
 * keep its methods.
 */
package org.renvebex.strata.api.control.attribute.command;

import java.util.Optional;

import org.renvebex.strata.api.command.Command;

public interface HasCommand<C extends Command, S extends HasCommand<C, S>> {

  Optional<C> command();

  S setCommand(C command);
}
