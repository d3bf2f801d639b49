package org.renvebex.strata.api.layout;

import java.util.Locale;
import java.util.Set;

/**
 * The reading direction of a layout.
 */
public enum FlowDirection {

  LEFT_TO_RIGHT,
  RIGHT_TO_LEFT;

  /**
   * Whether this direction mirrors layout left-to-right.
   *
   * @return {@code true} for right-to-left
   */
  public boolean isRightToLeft() {
    return this == RIGHT_TO_LEFT;
  }

  /**
   * Resolves a locale to its reading direction. Uses the explicit script subtag when present, and otherwise falls back to the
   * language. Locales the rules do not cover read left-to-right.
   *
   * @param locale The locale to resolve
   *
   * @return The reading direction
   */
  public static FlowDirection of(final Locale locale) {
    // An empty script subtag means none was given, so the script decides whenever it is present:
    // "ar-Latn" reads left-to-right even though "ar" is listed below.
    final String script = locale.getScript();
    if (!script.isEmpty()) {
      return SCRIPTS.contains(script) ? RIGHT_TO_LEFT : LEFT_TO_RIGHT;
    }
    // Only the language is checked here, so region subtags never change the result.
    return LANGUAGES.contains(locale.getLanguage()) ? RIGHT_TO_LEFT : LEFT_TO_RIGHT;
  }

  // Scripts whose standard writing system runs right-to-left.
  private static final Set<String> SCRIPTS = Set.of("Arab", "Hebr", "Thaa", "Syrc", "Nkoo", "Adlm", "Rohg", "Mand", "Samr", "Mend", "Yezi");

  // Languages read right-to-left when they carry no explicit script subtag of their own.
  private static final Set<String> LANGUAGES = Set.of("ar", "he", "iw", "fa", "ur", "yi", "ji", "ps", "sd", "ckb", "ug", "dv", "syr", "ks", "arc", "nqo", "mzn", "glk", "lrc", "bal", "prs");

}
