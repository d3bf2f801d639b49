/*
 * Models commands as two immutable records that share text, an optional shortcut and an enabled
 * source: an Action carries a Runnable to run, and a Toggle carries a selected boolean State. The
 * static factories start each command with no shortcut and always enabled. The with-methods return
 * changed copies, so a command is set up by chaining withShortcut and withEnabled.
 */
package org.renvebex.strata.api.command;

import java.util.Objects;

import org.renvebex.strata.api.input.KeyStroke;
import org.renvebex.strata.api.state.Source;
import org.renvebex.strata.api.state.State;
import org.renvebex.strata.api.text.Text;

/** A named action or toggle, optionally bound to a {@link KeyStroke shortcut}. */
public sealed interface Command permits Command.Action, Command.Toggle {

  Text text();

  /**
   * Null when no shortcut is set: the factories create commands that way, and the record
   * constructors do not reject null.
   */
  KeyStroke shortcut();

  /** Whether the command is currently enabled. */
  Source<Boolean> enabled();

  static Action of(Text text, Runnable run) {
    // The lambda serves as a Source that always yields true, so a new command starts enabled.
    return new Action(text, null, () -> true, run);
  }

  static Action of(String text, Runnable run) {
    return Command.of(Text.of(text), run);
  }

  static Toggle toggle(Text text, State<Boolean> selected) {
    return new Toggle(text, null, () -> true, selected);
  }

  static Toggle toggle(String text, State<Boolean> selected) {
    return Command.toggle(Text.of(text), selected);
  }

  record Action(Text text, KeyStroke shortcut, Source<Boolean> enabled, Runnable run) implements Command {

    public Action {
      Objects.requireNonNull(text, "text");
      Objects.requireNonNull(enabled, "enabled");
      Objects.requireNonNull(run, "run");
    }

    public Action withShortcut(KeyStroke shortcut) {
      // Unlike the constructor, this rejects a null shortcut, so it cannot be used to clear a
      // shortcut once it is set.
      return new Action(this.text, Objects.requireNonNull(shortcut, "shortcut"), this.enabled, this.run);
    }

    public Action withEnabled(Source<Boolean> enabled) {
      // A null source is not checked here but is rejected by the compact constructor with a
      // NullPointerException.
      return new Action(this.text, this.shortcut, enabled, this.run);
    }
  }

  record Toggle(Text text, KeyStroke shortcut, Source<Boolean> enabled, State<Boolean> selected) implements Command {

    public Toggle {
      Objects.requireNonNull(text, "text");
      Objects.requireNonNull(enabled, "enabled");
      Objects.requireNonNull(selected, "selected");
    }

    public Toggle withShortcut(KeyStroke shortcut) {
      return new Toggle(this.text, Objects.requireNonNull(shortcut, "shortcut"), this.enabled, this.selected);
    }

    public Toggle withEnabled(Source<Boolean> enabled) {
      return new Toggle(this.text, this.shortcut, enabled, this.selected);
    }
  }
}
