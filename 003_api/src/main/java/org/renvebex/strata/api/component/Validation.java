package org.renvebex.strata.api.component;

import java.util.Objects;

import org.renvebex.strata.api.text.Text;

/**
 * The outcome of checking a control's value: whether it is acceptable and a message to show the
 * user.
 *
 * @param severity how bad the outcome is
 * @param message the text to show the user; empty when {@link #VALID}
 */
public record Validation(Severity severity, Text message) {

  /** An accepted value - no message, not invalid. */
  public static final Validation VALID = new Validation(Severity.NONE, Text.empty());

  /**
   * Creates a validation result.
   *
   * @param severity how bad the outcome is
   * @param message the text to show the user
   */
  public Validation {
    // Both parts are required; a result without a message uses an empty text, as VALID does.
    Objects.requireNonNull(severity, "severity");
    Objects.requireNonNull(message, "message");
  }

  /**
   * An error - the value is not acceptable, with a message explaining why.
   *
   * @param message why the value is invalid
   * @return an error validation
   */
  public static Validation error(final Text message) {
    // ERROR is the only severity that makes isValid false.
    return new Validation(Severity.ERROR, message);
  }

  /**
   * A warning - the value is acceptable but worth a notice the user should see.
   *
   * @param message what to warn about
   * @return a warning validation
   */
  public static Validation warning(final Text message) {
    // A warning still counts as valid, so callers that need to show it must check the severity,
    // not isValid.
    return new Validation(Severity.WARNING, message);
  }

  /** Whether the value is acceptable - true unless it is an {@linkplain Severity#ERROR error}. */
  public boolean isValid() {
    // NONE and WARNING both pass; adding a severity to the enum makes it pass too unless this
    // check changes.
    return this.severity != Severity.ERROR;
  }

  /** How bad an outcome is. */
  public enum Severity {

    /** The value is accepted - nothing to show. */
    NONE,

    /** The value is accepted but a notice should be shown. */
    WARNING,

    /** The value is not acceptable - the message should be shown. */
    ERROR;
  }
}
