/*
 * Holds the shared CauseKey constants that code reads through Cause.context and writes through
 * CauseFrame.put. Each one pairs a namespaced id with the class of the value that the key carries.
 */
package org.renvebex.strata.api.event.cause;

import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.screen.Screen;

/**
 * Cause keys used by default.
 */
public final class CauseKeys {

    /**
     * The origin() defaults of Cause and CauseStack read this key and fall back to Origin.CODE
     * when it has no value.
     */
    public static final CauseKey<Origin> ORIGIN = CauseKey.of("strata:origin", Origin.class);
    public static final CauseKey<Device> DEVICE = CauseKey.of("strata:device", Device.class);
    public static final CauseKey<MouseButton> BUTTON = CauseKey.of("strata:button", MouseButton.class);
    public static final CauseKey<Modifiers> MODIFIERS = CauseKey.of("strata:modifiers", Modifiers.class);
    public static final CauseKey<Integer> CLICKS = CauseKey.of("strata:clicks", Integer.class);
    public static final CauseKey<Screen> SCREEN = CauseKey.of("strata:screen", Screen.class);

    private CauseKeys() {}
}
