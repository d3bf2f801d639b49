package com.valsalor.sgcraft.api;

/// What came of an action asked of the mod through its API.
public enum ActionResult {
    /// The action was carried out.
    DONE,
    /// Nothing needed doing: things already were as asked.
    NO_CHANGE,
    /// The cause lacks the right to do it.
    DENIED,
    /// It can't be done as things stand (full, missing, out of energy, out of range).
    NOT_POSSIBLE,
    /// A listener canceled it.
    CANCELED
}
