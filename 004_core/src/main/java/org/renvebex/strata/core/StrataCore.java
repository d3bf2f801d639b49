package org.renvebex.strata.core;

import org.renvebex.strata.api.appearance.Appearance;
import org.renvebex.strata.api.screen.ScreenController;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.theme.ThemeRef;
import org.renvebex.strata.core.appearance.AppearancesImpl;
import org.renvebex.strata.core.host.PlatformScreens;
import org.renvebex.strata.core.host.ScreenHostImpl;
import org.renvebex.strata.core.host.ScreenStackImpl;
import org.renvebex.strata.core.text.TextFactoryImpl;
import org.renvebex.strata.core.text.Translations;
import org.renvebex.strata.core.theme.ThemeResolver;
import org.renvebex.strata.spi.Platform;
import org.renvebex.strata.spi.ScreenHost;
import org.renvebex.strata.spi.ScreenStack;
import org.renvebex.strata.spi.TextSource;
import org.renvebex.strata.spi.ThemeSource;
import org.renvebex.strata.spi.Translator;

/**
 * Static entry points into the core: installing the translator and screen controller, registering default appearances,
 * and building screen hosts, screen stacks and resolved themes for a given platform.
 */
public final class StrataCore {

    private StrataCore() {
    }

    /** Installs the translator the core uses to resolve translatable text. */
    public static void setTranslator(final Translator translator) {
        Translations.setTranslator(translator);
    }

    /** Installs the {@link ScreenController} the core hands out for screens. */
    public static void setScreenController(final ScreenController controller) {
        // Calling this again replaces the controller installed before it.
        PlatformScreens.set(controller);
    }

    /** Clears the installed {@link ScreenController}. */
    public static void clearScreenController() {
        // Passing null here is how the installed controller is cleared.
        PlatformScreens.set(null);
    }

    /** Installs {@code controller} for {@code platform} - see {@link PlatformScreens#set(ScreenController, Platform)}. */
    public static void setScreenController(final ScreenController controller, final Platform platform) {
        PlatformScreens.set(controller, platform);
    }

    /** Registers the default appearance for content of {@code type}. */
    public static <T> void registerDefaultAppearance(final Class<T> type, final Appearance<? super T> appearance) {
        AppearancesImpl.INSTANCE.registerDefault(type, appearance);
    }

    /** Builds a {@code Text} from {@code source}. */
    public static Text text(final TextSource source) {
        return TextFactoryImpl.INSTANCE.of(source);
    }

    /** A screen host on {@code platform} with {@code theme} and no close-request callback. */
    public static ScreenHost createScreenHost(final Platform platform, final Theme theme) {
        // A null callback means a close request calls nothing back.
        return new ScreenHostImpl(platform, theme, null);
    }

    /** A screen host on {@code platform} with {@code theme}, calling {@code closeRequested} when a close is requested. */
    public static ScreenHost createScreenHost(final Platform platform, final Theme theme, final Runnable closeRequested) {
        return new ScreenHostImpl(platform, theme, closeRequested);
    }

    /** A screen stack on {@code platform} with {@code theme}. */
    public static ScreenStack createScreenStack(final Platform platform, final Theme theme) {
        return new ScreenStackImpl(platform, theme);
    }

    /** A screen host on {@code platform} for the theme {@code ref}, calling {@code closeRequested} when a close is requested. */
    public static ScreenHost createScreenHost(final Platform platform, final ThemeRef ref, final Runnable closeRequested) {
        // The host takes the reference itself, not a resolved theme.
        return new ScreenHostImpl(platform, ref, closeRequested);
    }

    /** A screen stack on {@code platform} for the theme {@code ref}. */
    public static ScreenStack createScreenStack(final Platform platform, final ThemeRef ref) {
        return new ScreenStackImpl(platform, ref);
    }

    /** Resolves a {@code ref} against {@code platform}'s themes. */
    public static Theme resolveTheme(final Platform platform, final ThemeRef ref) {
        // Reads the platform's theme source once per call; each call builds a fresh resolver, so
        // nothing is cached between calls.
        return resolveTheme(platform.themes(), ref);
    }

    /** Resolves a {@code ref} against an explicit {@code themes} source. */
    public static Theme resolveTheme(final ThemeSource themes, final ThemeRef ref) {
        return new ThemeResolver(themes).resolve(ref);
    }
}
