package org.renvebex.strata.api.input;

/**
 * The kind of text a component accepts: plain text, or secret text such as a password.
 */
public enum TextInputKind {

    /**
     * Plain text.
     */
    TEXT,
    /**
     * Secret text, such as a password, a token or a key.
     */
    SECRET

}
