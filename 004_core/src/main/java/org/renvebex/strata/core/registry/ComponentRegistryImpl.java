/*
 * Keeps component makers in per-key stacks, one map keyed by component type and one by identifier,
 * where the newest registration sits on top and lookups read the top. The constructor seeds the
 * forty-five built-ins under the strata namespace and reserves their exact types. Later
 * registrations go through add, which returns a Subscription that pulls that one entry out again
 * and so uncovers whatever lay beneath it. On the first synchronized use, loadOnce discovers
 * ComponentLibrary services through ServiceLoader and lets each one register through a Recording
 * wrapper, so a library that throws has its partial registrations undone. After construction the
 * maps are touched only under the instance's monitor, and one shared counter orders every entry
 * for newest-wins supertype lookups.
 */
package org.renvebex.strata.core.registry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.registry.ComponentId;
import org.renvebex.strata.api.component.registry.ComponentLibrary;
import org.renvebex.strata.api.component.registry.ComponentMaker;
import org.renvebex.strata.api.component.registry.ComponentRegistry;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.control.button.CheckBox;
import org.renvebex.strata.api.control.button.CycleButton;
import org.renvebex.strata.api.control.button.DropDownButton;
import org.renvebex.strata.api.control.button.ToggleButton;
import org.renvebex.strata.api.control.button.ToggleSwitch;
import org.renvebex.strata.api.control.collection.ComboBox;
import org.renvebex.strata.api.control.collection.GridView;
import org.renvebex.strata.api.control.collection.ListView;
import org.renvebex.strata.api.control.collection.TableView;
import org.renvebex.strata.api.control.collection.TreeView;
import org.renvebex.strata.api.control.display.Avatar;
import org.renvebex.strata.api.control.display.BusyIndicator;
import org.renvebex.strata.api.control.display.Image;
import org.renvebex.strata.api.control.display.InfoBar;
import org.renvebex.strata.api.control.display.Label;
import org.renvebex.strata.api.control.display.ProgressBar;
import org.renvebex.strata.api.control.display.Separator;
import org.renvebex.strata.api.control.field.CalendarView;
import org.renvebex.strata.api.control.field.ColorPicker;
import org.renvebex.strata.api.control.field.DatePicker;
import org.renvebex.strata.api.control.field.DateTimePicker;
import org.renvebex.strata.api.control.field.PasswordTextBox;
import org.renvebex.strata.api.control.field.Slider;
import org.renvebex.strata.api.control.field.Spinner;
import org.renvebex.strata.api.control.field.TextArea;
import org.renvebex.strata.api.control.field.TextBox;
import org.renvebex.strata.api.control.field.TimePicker;
import org.renvebex.strata.api.control.menu.Flyout;
import org.renvebex.strata.api.control.menu.Menu;
import org.renvebex.strata.api.control.menu.MenuBar;
import org.renvebex.strata.api.control.pane.Expander;
import org.renvebex.strata.api.control.pane.NavigationView;
import org.renvebex.strata.api.control.pane.ScrollBar;
import org.renvebex.strata.api.control.pane.SplitPane;
import org.renvebex.strata.api.control.pane.TabBar;
import org.renvebex.strata.api.control.window.MessageBox;
import org.renvebex.strata.api.control.window.Window;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.layout.AbsolutePanel;
import org.renvebex.strata.api.layout.AnchorPanel;
import org.renvebex.strata.api.layout.GridPanel;
import org.renvebex.strata.api.layout.ScrollPanel;
import org.renvebex.strata.api.layout.Spacer;
import org.renvebex.strata.api.layout.StackPanel;
import org.renvebex.strata.api.layout.WrapPanel;

/**
 * A registry of component makers indexed by type and by id, with a stack of overrides
 * under each key whose overrides can be removed.
 */
public final class ComponentRegistryImpl implements ComponentRegistry {

    /**
     * A registered maker. Carries {@code sequence} so that lookups by a supertype can pick
     * the newest matching registration — see {@link #entry(Class)}.
     *
     * @param id the identifier, or {@code null} for a type-only registration
     * @param type the component type the maker produces
     * @param maker the maker, erased to {@code ComponentMaker<? extends Component<?>>} so that
     *            entries of different types sit in one collection
     * @param sequence the registration order, for newest-wins lookups
     */
    public record Entry(
            ComponentId id,
            Class<?> type,
            ComponentMaker<? extends Component<?>> maker,
            long sequence
    ) {

        /**
         * Describes the entry for diagnostics.
         *
         * @return the id and the type name, or the type name alone if there is no id
         */
        public String describe() {
            // The id is joined through its own string form; a type-only registration, made through
            // register(Class, ComponentMaker), shows just the class name.
            return this.id == null ? this.type.getName() : this.id + " (" + this.type.getName() + ")";
        }

    }

    /**
     * The shared registry.
     */
    public static final ComponentRegistryImpl INSTANCE = new ComponentRegistryImpl();

    /**
     * Library discovery and registration failures are reported here at ERROR level instead of
     * being thrown to the caller that triggered loading.
     */
    private static final System.Logger LOGGER =
            System.getLogger(ComponentRegistryImpl.class.getName());

    /**
     * Each stack holds every live entry of exactly one type, newest at the head; stacks stay in
     * the map even once emptied by unsubscribing, so readers check isEmpty and not just null.
     */
    private final Map<Class<?>, Deque<Entry>> byType = new HashMap<>();
    /**
     * Only entries with an id appear here, in the same newest-first order as their byType stack.
     */
    private final Map<ComponentId, Deque<Entry>> byId = new HashMap<>();
    /**
     * Holds exact classes only: a subtype of a built-in type is not in this set and may still be
     * registered.
     */
    private final Set<Class<?>> builtInTypes = new HashSet<>();
    /**
     * Provider classes already seen by loadFrom; a library is marked before it registers, so one
     * that failed is not retried by a later load.
     */
    private final Set<Class<?>> libraries = new HashSet<>();
    /**
     * Shared by built-ins and later registrations, so the built-ins take 0 to 44 and the first
     * other entry gets 45; supertype lookups compare these values.
     */
    private long sequence;
    /**
     * Flips once and never resets; see loadOnce.
     */
    private boolean loaded;

    /**
     * Runs while INSTANCE is initialized and does not touch ServiceLoader; libraries are looked
     * for only on first use.
     */
    private ComponentRegistryImpl() {
        // The built-in components; their types are reserved against registration.
        this.builtIn("anchor_panel", AnchorPanel.class, ComponentFactory::anchorPanel);
        this.builtIn("stack_panel", StackPanel.class, ComponentFactory::stackPanel);
        this.builtIn("grid_panel", GridPanel.class, ComponentFactory::gridPanel);
        this.builtIn("wrap_panel", WrapPanel.class, ComponentFactory::wrapPanel);
        this.builtIn("absolute_panel", AbsolutePanel.class, ComponentFactory::absolutePanel);
        this.builtIn("scroll_panel", ScrollPanel.class, ComponentFactory::scrollPanel);
        this.builtIn("spacer", Spacer.class, ComponentFactory::spacer);

        this.builtIn("label", Label.class, ComponentFactory::label);
        this.builtIn("image", Image.class, ComponentFactory::image);
        this.builtIn("avatar", Avatar.class, ComponentFactory::avatar);
        this.builtIn("info_bar", InfoBar.class, ComponentFactory::infoBar);
        this.builtIn("progress_bar", ProgressBar.class, ComponentFactory::progressBar);
        this.builtIn("busy_indicator", BusyIndicator.class, ComponentFactory::busyIndicator);
        this.builtIn("separator", Separator.class, ComponentFactory::separator);

        this.builtIn("button", Button.class, ComponentFactory::button);
        this.builtIn("drop_down_button", DropDownButton.class, ComponentFactory::dropDownButton);
        this.builtIn("cycle_button", CycleButton.class, ComponentFactory::cycleButton);
        this.builtIn("check_box", CheckBox.class, ComponentFactory::checkBox);
        this.builtIn("toggle_button", ToggleButton.class, ComponentFactory::toggleButton);
        this.builtIn("toggle_switch", ToggleSwitch.class, ComponentFactory::toggleSwitch);

        this.builtIn("text_box", TextBox.class, ComponentFactory::textBox);
        this.builtIn("password_text_box", PasswordTextBox.class, ComponentFactory::passwordTextBox);
        this.builtIn("text_area", TextArea.class, ComponentFactory::textArea);
        this.builtIn("spinner", Spinner.class, ComponentFactory::spinner);
        this.builtIn("slider", Slider.class, ComponentFactory::slider);
        this.builtIn("color_picker", ColorPicker.class, ComponentFactory::colorPicker);
        this.builtIn("calendar_view", CalendarView.class, ComponentFactory::calendarView);
        this.builtIn("date_picker", DatePicker.class, ComponentFactory::datePicker);
        this.builtIn("time_picker", TimePicker.class, ComponentFactory::timePicker);
        this.builtIn("date_time_picker", DateTimePicker.class, ComponentFactory::dateTimePicker);

        this.builtIn("list_view", ListView.class, ComponentFactory::listView);
        this.builtIn("combo_box", ComboBox.class, ComponentFactory::comboBox);
        this.builtIn("table_view", TableView.class, ComponentFactory::tableView);
        this.builtIn("tree_view", TreeView.class, ComponentFactory::treeView);
        this.builtIn("grid_view", GridView.class, ComponentFactory::gridView);

        this.builtIn("menu", Menu.class, ComponentFactory::menu);
        this.builtIn("menu_bar", MenuBar.class, ComponentFactory::menuBar);
        this.builtIn("flyout", Flyout.class, ComponentFactory::flyout);

        this.builtIn("tab_bar", TabBar.class, ComponentFactory::tabBar);
        this.builtIn("expander", Expander.class, ComponentFactory::expander);
        this.builtIn("split_pane", SplitPane.class, ComponentFactory::splitPane);
        this.builtIn("scroll_bar", ScrollBar.class, ComponentFactory::scrollBar);
        this.builtIn("navigation_view", NavigationView.class, ComponentFactory::navigationView);

        this.builtIn("window", Window.class, ComponentFactory::window);
        this.builtIn("message_box", MessageBox.class, ComponentFactory::messageBox);
    }

    /** {@inheritDoc} */
    @Override
    public <T extends Component<?>> Subscription register(final Class<T> type, final ComponentMaker<? extends T> maker) {
        // A null id keeps the entry out of byId, so it can be found by type only.
        return this.add(null, type, maker);
    }

    /** {@inheritDoc} */
    @Override
    public <T extends Component<?>> Subscription register(
            final ComponentId id,
            final Class<T> type,
            final ComponentMaker<? extends T> maker
    ) {
        Objects.requireNonNull(id, "id");
        // Checked here, ahead of the type check in add, so an id in the built-in namespace fails
        // even for a type of the caller's own.
        if (id.namespace().equals(ComponentId.STRATA)) {
            // The strata namespace is reserved for the built-ins.
            throw new IllegalArgumentException("The strata namespace is Strata's own: " + id);
        }
        return this.add(id, type, maker);
    }

    /** {@inheritDoc} */
    @Override
    public <T> Optional<ComponentMaker<? extends Component<?>>> find(final Class<T> type) {
        // The generic T plays no part; the answer is whatever entry(Class) chooses, so a request
        // for a supertype may yield a maker for any registered subtype.
        return this.entry(type).map(Entry::maker);
    }

    /** {@inheritDoc} */
    @Override
    public Optional<ComponentMaker<? extends Component<?>>> find(final ComponentId id) {
        // Yields the top of the id's stack, which is the newest registration still subscribed.
        return this.entry(id).map(Entry::maker);
    }

    /** {@inheritDoc} */
    @Override
    public boolean has(final Class<?> type) {
        // Like the other lookups, the first call may trigger library loading through entry.
        return this.entry(type).isPresent();
    }

    /** {@inheritDoc} */
    @Override
    public boolean has(final ComponentId id) {
        return this.entry(id).isPresent();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized Set<ComponentId> ids() {
        // Loading first means ids registered by libraries are counted even when this is the
        // registry's first use.
        this.loadOnce();
        final Set<ComponentId> ids = new HashSet<>();
        this.byId.forEach((id, stack) -> {
            // Stacks emptied by unsubscribing stay in byId, so only ids with a live entry are
            // reported.
            if (!stack.isEmpty()) {
                ids.add(id);
            }
        });
        // The result is an immutable snapshot; later registrations do not show in it.
        return Set.copyOf(ids);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void load(final ClassLoader loader) {
        Objects.requireNonNull(loader, "loader");
        // The default loaders are consulted before the given one, so a library visible to both is
        // registered on the first pass and skipped here, because libraries dedupes by provider
        // class.
        this.loadOnce();
        this.loadFrom(loader);
    }

    /** Returns the newest entry whose type is exactly {@code type}, or the newest entry whose registered type {@code type} is assignable from. */
    public synchronized Optional<Entry> entry(final Class<?> type) {
        Objects.requireNonNull(type, "type");
        this.loadOnce();
        final Deque<Entry> own = this.byType.get(type);
        // An exact stack that has been emptied counts as absent and falls through to the subtype
        // scan.
        if (own != null && !own.isEmpty()) {
            // An exact registration wins for its own type, regardless of when it landed.
            return Optional.of(own.peekFirst());
        }
        // Otherwise the newest registration whose type is a subtype of the requested one.
        Entry best = null;
        // Every entry of a stack shares its type, so testing the top of each stack is enough.
        // Example: with entries of types P (sequence 50) and Q (sequence 60), both implementing a
        // requested interface X and neither registered as X itself, Q's entry wins.
        for (final Deque<Entry> stack : this.byType.values()) {
            final Entry top = stack.peekFirst();
            if (top != null && type.isAssignableFrom(top.type())
                    && (best == null || top.sequence() > best.sequence())) {
                best = top;
            }
        }
        // Empty when no live entry's type is the requested type or a subtype of it.
        return Optional.ofNullable(best);
    }

    /** Returns the newest entry for the identifier, if any. */
    public synchronized Optional<Entry> entry(final ComponentId id) {
        Objects.requireNonNull(id, "id");
        this.loadOnce();
        final Deque<Entry> stack = this.byId.get(id);
        // A null stack means the id was never registered; an empty one means all its registrations
        // were unsubscribed.
        return stack == null ? Optional.empty() : Optional.ofNullable(stack.peekFirst());
    }

    /** Registers one of Strata's own components, reserving its type against users. */
    private void builtIn(final String path, final Class<?> type, final ComponentMaker maker) {
        // Called only from the constructor, so it takes no lock and skips loadOnce.
        this.builtInTypes.add(type);
        // Takes the raw maker type so that any ComponentFactory method reference fits the erased
        // Entry field.
        this.push(new Entry(ComponentId.of(ComponentId.STRATA, path), type, maker, this.sequence++));
    }

    private synchronized Subscription add(
            final ComponentId id,
            final Class<?> type,
            final ComponentMaker<? extends Component<?>> maker
    ) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(maker, "maker");
        // The reservation test precedes loadOnce, so a rejected call never triggers library
        // loading.
        if (this.builtInTypes.contains(type)) {
            throw new IllegalArgumentException(
                    type.getName() + " is one of Strata's own controls; register a type of your own");
        }
        // When this add is itself the first use, libraries are loaded and pushed before this entry
        // is made, so it still ends up on top with the higher sequence.
        this.loadOnce();
        final Entry entry = new Entry(id, type, maker, this.sequence++);
        this.push(entry);
        // The subscription removes this exact entry wherever it sits in both stacks; unique
        // sequence numbers keep record equality from matching any other entry, and a second call
        // finds nothing and does nothing.
        return () -> {
            synchronized (this) {
                // The byType stack is never removed from the map, so get does not return null
                // here.
                this.byType.get(type).removeFirstOccurrence(entry);
                if (id != null) {
                    this.byId.get(id).removeFirstOccurrence(entry);
                }
            }
        };
    }

    private void push(final Entry entry) {
        // ArrayDeque.push adds at the head, which peekFirst later reads as the newest entry.
        this.byType.computeIfAbsent(entry.type(), key -> new ArrayDeque<>()).push(entry);
        if (entry.id() != null) {
            this.byId.computeIfAbsent(entry.id(), key -> new ArrayDeque<>()).push(entry);
        }
    }

    // The first time the registry is used, loads the libraries visible to this class's
    // loader and to the current thread's context loader.
    private void loadOnce() {
        // Every caller holds the instance lock, so this flag is read and set under it.
        if (this.loaded) {
            return;
        }
        // Set before loading because each library registers through add, which calls loadOnce
        // again; the early flag ends that nested call at once.
        this.loaded = true;
        this.loadFrom(ComponentRegistryImpl.class.getClassLoader());
        // The context loader is that of whichever thread first uses the registry; a null one is
        // skipped.
        final ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            this.loadFrom(context);
        }
    }

    private void loadFrom(final ClassLoader loader) {
        final List<ServiceLoader.Provider<ComponentLibrary>> found = new ArrayList<>();
        try {
            // forEach adds providers one at a time, so those listed before a
            // ServiceConfigurationError stay in found and are still registered.
            ServiceLoader.load(ComponentLibrary.class, loader).stream().forEach(found::add);
        } catch (final ServiceConfigurationError error) {
            // Failures of the individual libraries are handled per library below.
            LOGGER.log(System.Logger.Level.ERROR,
                    "Could not list the component libraries in " + loader, error);
        }

        for (final ServiceLoader.Provider<ComponentLibrary> provider : found) {
            // Set.add returns false for a provider class already seen, so each provider class is
            // registered at most once, whichever loader lists it again.
            if (this.libraries.add(provider.type())) {
                this.registerLibrary(provider);
            }
        }
    }

    private void registerLibrary(final ServiceLoader.Provider<ComponentLibrary> provider) {
        // Filled by the Recording wrapper with each subscription the library obtains.
        final List<Subscription> made = new ArrayList<>();
        final ComponentRegistry recording = new Recording(made);
        try {
            // provider.get() may itself fail with ServiceConfigurationError while instantiating,
            // before anything is registered; the rollback then has nothing to undo.
            provider.get().register(recording);
        } catch (final RuntimeException | ServiceConfigurationError | LinkageError error) {
            // Back out whatever the library registered before it failed.
            made.forEach(Subscription::unsubscribe);
            // Example: a library that registers two makers and then passes a built-in type gets
            // IllegalArgumentException from add; both earlier subscriptions are undone and only
            // this log entry remains.
            LOGGER.log(System.Logger.Level.ERROR,
                    "Component library " + provider.type().getName()
                            + " failed to register; its components are not available", error);
        }
    }

    /** Hands the registry to a library while remembering what to unwind if it fails. */
    private final class Recording implements ComponentRegistry {

        /**
         * Owned by registerLibrary, which reads it only when the library throws.
         */
        private final List<Subscription> made;

        Recording(final List<Subscription> made) {
            this.made = made;
        }

        @Override
        public <T extends Component<?>> Subscription register(final Class<T> type, final ComponentMaker<? extends T> maker) {
            // Goes through the public register so the namespace and built-in checks apply; the
            // subscription is recorded only if that call returns.
            final Subscription subscription = ComponentRegistryImpl.this.register(type, maker);
            this.made.add(subscription);
            return subscription;
        }

        @Override
        public <T extends Component<?>> Subscription register(
                final ComponentId id,
                final Class<T> type,
                final ComponentMaker<? extends T> maker
        ) {
            // A call rejected for the strata namespace throws before anything is recorded, leaving
            // the earlier entries for registerLibrary to undo.
            final Subscription subscription = ComponentRegistryImpl.this.register(id, type, maker);
            this.made.add(subscription);
            return subscription;
        }

        @Override
        public <T> Optional<ComponentMaker<? extends Component<?>>> find(final Class<T> type) {
            // Lookups pass straight through; loading is already under way, so they do not start it
            // again.
            return ComponentRegistryImpl.this.find(type);
        }

        @Override
        public Optional<ComponentMaker<? extends Component<?>>> find(final ComponentId id) {
            return ComponentRegistryImpl.this.find(id);
        }

        @Override
        public boolean has(final Class<?> type) {
            return ComponentRegistryImpl.this.has(type);
        }

        @Override
        public boolean has(final ComponentId id) {
            return ComponentRegistryImpl.this.has(id);
        }

        @Override
        public Set<ComponentId> ids() {
            return ComponentRegistryImpl.this.ids();
        }

        @Override
        public void load(final ClassLoader loader) {
            // Libraries found by this nested load register through their own Recording, so their
            // entries are not undone if the current library later fails.
            ComponentRegistryImpl.this.load(loader);
        }
    }

}
