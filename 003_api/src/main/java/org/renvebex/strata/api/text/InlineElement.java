package org.renvebex.strata.api.text;

/// Something placed within a text in the slot of a single character.
///
/// @see TextSpan
public sealed interface InlineElement permits InlineSprite, InlineVisual {}
