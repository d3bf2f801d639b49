package org.renvebex.strata.api.control.button;

/**
 * Tri-state value used by {@link CheckBox} to represent checked, unchecked and mixed states.
 */
public enum CheckState {

  /**
   * The checkbox is not checked.
   */
  UNCHECKED,
  /**
   * The checkbox is checked.
   */
  CHECKED,
  /**
   * The checkbox is in an indeterminate state.
   */
  MIXED;

  /**
   * Strict test: MIXED is not treated as checked.
   */
  public boolean isChecked() {
    return this == CHECKED;
  }
}
