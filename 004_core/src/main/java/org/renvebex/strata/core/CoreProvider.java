/*
 * Hands the core's service implementations to the Strata API through its provider interface. Six
 * of the accessors return a fixed shared INSTANCE, while the screen controller and UI thread are
 * fetched from PlatformScreens on every call.
 */
package org.renvebex.strata.core;

import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.UiThread;
import org.renvebex.strata.api.appearance.Appearances;
import org.renvebex.strata.api.component.registry.ComponentRegistry;
import org.renvebex.strata.api.screen.ScreenController;
import org.renvebex.strata.api.state.ConverterFactory;
import org.renvebex.strata.api.state.StateFactory;
import org.renvebex.strata.api.text.TextFactory;
import org.renvebex.strata.api.theme.ThemeRegistry;
import org.renvebex.strata.core.appearance.AppearancesImpl;
import org.renvebex.strata.core.host.PlatformScreens;
import org.renvebex.strata.core.registry.ComponentRegistryImpl;
import org.renvebex.strata.core.state.ConverterFactoryImpl;
import org.renvebex.strata.core.state.StateFactoryImpl;
import org.renvebex.strata.core.text.TextFactoryImpl;
import org.renvebex.strata.core.theme.ThemeRegistryImpl;

public final class CoreProvider implements Strata.Provider {

    /**
     * Returns the same static instance on every call, so all callers share one text factory; the
     * following five accessors follow the same pattern.
     */
    public TextFactory texts() {
        return TextFactoryImpl.INSTANCE;
    }

    public Appearances appearances() {
        return AppearancesImpl.INSTANCE;
    }

    public ThemeRegistry themes() {
        return ThemeRegistryImpl.INSTANCE;
    }

    public StateFactory states() {
        return StateFactoryImpl.INSTANCE;
    }

    public ConverterFactory converters() {
        return ConverterFactoryImpl.INSTANCE;
    }

    public ComponentRegistry components() {
        return ComponentRegistryImpl.INSTANCE;
    }

    /**
     * Looked up on each call rather than held in a field, so the result follows whatever
     * PlatformScreens holds when asked.
     */
    public ScreenController screens() {
        return PlatformScreens.get();
    }

    /**
     * Like screens(), this is fetched from PlatformScreens per call instead of being a fixed
     * instance.
     */
    public UiThread uiThread() {
        return PlatformScreens.uiThread();
    }
}
