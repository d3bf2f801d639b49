package org.renvebex.strata.api;

import java.util.List;
import java.util.ServiceLoader;

import org.renvebex.strata.api.appearance.Appearances;
import org.renvebex.strata.api.component.registry.ComponentRegistry;
import org.renvebex.strata.api.screen.ScreenController;
import org.renvebex.strata.api.state.ConverterFactory;
import org.renvebex.strata.api.state.StateFactory;
import org.renvebex.strata.api.text.TextFactory;
import org.renvebex.strata.api.theme.ThemeRegistry;

/**
 * Static access to the host's texts, appearances, themes, states, converters, components,
 * screens and ui thread, each handed out by the active {@link Provider}.
 *
 * <p>The provider is the single {@link ServiceLoader} implementation on the class path; loading
 * fails when there is not exactly one.</p>
 */
public final class Strata {

    /**
     * Volatile so a thread that sees a non-null provider also sees it fully built; the
     * double-checked read in provider() depends on this. Stays null until the first successful
     * load, so a failed load is retried on the next call.
     */
    private static volatile Provider provider;

    private Strata() {
    }

    /**
     * The host's text factory.
     *
     * @return the text factory
     */
    public static TextFactory texts() {
      return provider().texts();
    }

    /**
     * The host's appearance registry.
     *
     * @return the appearance registry
     */
    public static Appearances appearances() {
      return provider().appearances();
    }

    /**
     * The host's theme registry.
     *
     * @return the theme registry
     */
    public static ThemeRegistry themes() {
      return provider().themes();
    }

    /**
     * The host's state factory.
     *
     * @return the state factory
     */
    public static StateFactory states() {
      return provider().states();
    }

    /**
     * The host's converter factory.
     *
     * @return the converter factory
     */
    public static ConverterFactory converters() {
      return provider().converters();
    }

    /**
     * The host's registry of declared components.
     *
     * @return the component registry
     */
    public static ComponentRegistry components() {
      return provider().components();
    }

    /**
     * The host's screen controller.
     *
     * @return the screen controller
     */
    public static ScreenController screens() {
      return provider().screens();
    }

    /**
     * The host's UI thread.
     *
     * @return the UI thread
     */
    public static UiThread uiThread() {
      return provider().uiThread();
    }

    /**
     * Returns the active provider, loading it on first use.
     *
     * @return the provider
     */
    private static Provider provider() {
      // Read the volatile field once into a local, so the fast path costs one volatile read and
      // the null check and the return cannot see two different values.
      Provider p = Strata.provider;
      if (p == null) {
        // Second read inside the lock: a thread that waited here finds the provider another thread
        // just stored and must not load a second one, so load() runs at most once per successful
        // initialisation.
        synchronized (Strata.class) {
          p = Strata.provider;
          if (p == null) {
            p = load();
            // Publish only after load() has returned; if load() throws, the field stays null and
            // the exception reaches whoever called the accessor.
            Strata.provider = p;
          }
        }
      }
      return p;
    }

    /**
     * Loads the single {@link Provider} on the class path.
     *
     * @return the provider
     * @throws IllegalStateException when the count is not one
     */
    private static Provider load() {
      // Every provider on the class path is instantiated through get() before the count is
      // checked, so a duplicate provider's constructor still runs before the failure is raised.
      // Using Strata's own class loader, not the thread's context loader, makes the result
      // independent of the calling thread.
      final List<Provider> found = ServiceLoader.load(Provider.class, Strata.class.getClassLoader())
          .stream()
          .map(ServiceLoader.Provider::get)
          .toList();
      // Zero and more than one are both errors; there is no rule for picking among several, so the
      // first one found is never quietly taken.
      if (found.size() != 1) {
        throw new IllegalStateException("Expected one Strata provider on the class path, found "
            + found.size() + "; is strata-core missing or present twice?");
      }
      // Reached only when the list holds exactly one provider, so the first element is the only
      // one.
      return found.getFirst();
    }

    /**
     * The host's implementation behind {@link Strata}, loaded through {@link ServiceLoader}.
     */
    public interface Provider {

        /**
         * Returns the text factory — see {@link Strata#texts()}.
         *
         * @return the text factory
         */
        TextFactory texts();

        /**
         * Returns the appearance registry — see {@link Strata#appearances()}.
         *
         * @return the appearance registry
         */
        Appearances appearances();

        /**
         * Returns the theme registry — see {@link Strata#themes()}.
         *
         * @return the theme registry
         */
        ThemeRegistry themes();

        /**
         * Returns the state factory — see {@link Strata#states()}.
         *
         * @return the state factory
         */
        StateFactory states();

        /**
         * Returns the converter factory — see {@link Strata#converters()}.
         *
         * @return the converter factory
         */
        ConverterFactory converters();

        /**
         * Returns the component registry — see {@link Strata#components()}.
         *
         * @return the component registry
         */
        ComponentRegistry components();

        /**
         * Returns the screen controller — see {@link Strata#screens()}.
         *
         * @return the screen controller
         */
        ScreenController screens();

        /**
         * Returns the UI thread — see {@link Strata#uiThread()}.
         *
         * @return the UI thread
         */
        UiThread uiThread();
    }
}
