/*
 * Builds the node-backed components of one UI host and gives most of them this factory, so each
 * node can reach the theme, platform, UI thread and root through it. The theme supplier,
 * environment, platform, optional cause stack and UI thread are fixed at construction. The root is
 * attached later, once, through bindRoot. Until then animator, watch, overlays and shortcuts
 * throw, and componentAt answers empty. Components can also be made by type or id from the shared
 * registry, and each result is checked for type and ownership. nodeOf maps any component to its
 * Node and refuses components from another factory.
 */
package org.renvebex.strata.core.node;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.appearance.Appearances;
import org.renvebex.strata.api.command.Shortcuts;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.display.Label;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.event.cause.CauseStack;
import org.renvebex.strata.api.event.input.InputEvents;
import org.renvebex.strata.api.extension.CustomComponent;
import org.renvebex.strata.api.extension.CustomComposite;
import org.renvebex.strata.api.extension.CustomContainer;
import org.renvebex.strata.api.extension.Environment;
import org.renvebex.strata.api.extension.peer.ComponentHooks;
import org.renvebex.strata.api.extension.peer.ComponentPeer;
import org.renvebex.strata.api.extension.peer.ContainerPeer;
import org.renvebex.strata.api.file.FileDialogs;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.input.KeyStroke;
import org.renvebex.strata.api.layout.AbsolutePanel;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.AnchorPanel;
import org.renvebex.strata.api.layout.GridPanel;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.layout.ScrollPanel;
import org.renvebex.strata.api.layout.Spacer;
import org.renvebex.strata.api.layout.StackPanel;
import org.renvebex.strata.api.layout.WrapPanel;
import org.renvebex.strata.api.overlay.Overlays;
import org.renvebex.strata.api.state.Source;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextOverflow;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.transfer.Transfer;
import org.renvebex.strata.api.visual.Visual;
import org.renvebex.strata.core.animation.AnimatorImpl;
import org.renvebex.strata.core.control.display.LabelImpl;
import org.renvebex.strata.core.event.CauseStackImpl;
import org.renvebex.strata.core.file.FileDialogsImpl;
import org.renvebex.strata.core.frame.UiThreadImpl;
import org.renvebex.strata.core.input.KeyNames;
import org.renvebex.strata.core.layout.AbsolutePanelImpl;
import org.renvebex.strata.core.layout.AnchorPanelImpl;
import org.renvebex.strata.core.layout.GridPanelImpl;
import org.renvebex.strata.core.layout.ScrollPanelImpl;
import org.renvebex.strata.core.layout.SpacerImpl;
import org.renvebex.strata.core.layout.StackPanelImpl;
import org.renvebex.strata.core.layout.WrapPanelImpl;
import org.renvebex.strata.spi.Platform;

/**
 * The implementation of {@link ComponentFactory}, bound to at most one root.
 *
 * <p>A factory constructs the node behind each built-in component and hands each node this factory.</p>
 */
public final class ComponentFactoryImpl implements ComponentFactory {

    /**
     * The padding around cell content: small above and below, none at the sides.
     * An override reads {@code list.cell.padding}.
     */
    public static final Insets DEFAULT_CELL_PADDING = new Insets(4, 0, 4, 0);

    /** The gap between a row's visual and its text. */
    private static final Text CELL_GAP = Text.of(" ");

    /**
     * Read on every theme() call rather than cached, so a supplier that changes its answer is seen
     * by later lookups such as the cell padding in cellPadded.
     */
    private final Supplier<Theme> theme;
    /**
     * Clipboard reads and writes delegate to this.
     */
    private final Environment environment;
    private final Platform platform;
    /** The causes the platform reported, or null for the shared fallback that asks the thread. */
    private final CauseStack platformCauses;
    /**
     * Shared with the file dialogs created in fileDialogs, so they use the same UI thread as the
     * rest of the factory.
     */
    private final UiThreadImpl uiThread;

    /**
     * Null until bindRoot runs; it is never reset, so a factory serves at most one root for its
     * whole life.
     */
    private Root root;
    /**
     * Created on the first fileDialogs() call and reused after that.
     */
    private FileDialogs fileDialogs;

    /**
     * Only the theme supplier is null-checked; a null platform fails with a NullPointerException
     * at the causes() call. EnvironmentImpl receives this before platform, platformCauses and
     * uiThread are assigned, so if it reads them during its own construction it sees null.
     */
    public ComponentFactoryImpl(final Supplier<Theme> theme, final Platform platform) {
        this.theme = Objects.requireNonNull(theme, "theme");
        this.environment = new EnvironmentImpl(platform, this);
        this.platform = platform;
        // An empty Optional is stored as null, which makes causes() fall back to the calling
        // thread's stack on each call.
        this.platformCauses = platform.causes().orElse(null);
        this.uiThread = UiThreadImpl.of(platform);
    }

    @Override
    public UiThreadImpl uiThread() {
        return this.uiThread;
    }

    /**
     * With no platform stack, a new lookup is made per call, so the result depends on the thread
     * that calls, not the one that built the factory.
     */
    public CauseStack causes() {
        return this.platformCauses != null ? this.platformCauses : CauseStackImpl.forThread();
    }

    public Platform platform() {
        return this.platform;
    }

    // A factory belongs to at most one root.
    void bindRoot(final Root root) {
        // A second call throws even when it passes the same root again.
        if (this.root != null) {
            throw new IllegalStateException("This factory already belongs to a root");
        }
        // A null root throws only after the check above, so the factory stays unbound and a later
        // call with a real root still succeeds.
        this.root = Objects.requireNonNull(root, "root");
    }

    /**
     * May return null before bindRoot; callers that need a root should use the methods below,
     * which check for it.
     */
    public Root root() {
        return this.root;
    }

    public Environment environment() {
        return this.environment;
    }

    public Theme theme() {
        // Calls the supplier each time, so two calls may return different themes.
        return this.theme.get();
    }

    @Override
    public AnimatorImpl animator() {
        // The animator belongs to the root, so none exists before binding.
        if (this.root == null) {
            throw new IllegalStateException("This factory has no host yet");
        }
        return this.root.animator();
    }

    public <T> Subscription watch(final Source<T> source, final Consumer<? super T> listener) {
        // The arguments are checked before the root, so a null source or listener gives a
        // NullPointerException even on an unbound factory.
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(listener, "listener");
        if (this.root == null) {
            throw new IllegalStateException("This factory has no host yet");
        }
        // The returned Subscription comes from the root; this factory keeps no record of it.
        return this.root.watch(source, listener);
    }

    public Optional<Transfer> clipboard() {
        // Delegates to the environment built in the constructor.
        return this.environment.clipboard();
    }

    public void setClipboard(final Transfer content) {
        this.environment.setClipboard(content);
    }

    public FileDialogs fileDialogs() {
        // A local copy is read first so the field is written only once, on the first call.
        FileDialogs fileDialogs = this.fileDialogs;
        if (fileDialogs == null) {
            // When the platform offers no file dialogs, FileDialogsImpl receives null along with
            // the UI thread.
            fileDialogs = new FileDialogsImpl(this.platform.fileDialogs().orElse(null), this.uiThread);
            this.fileDialogs = fileDialogs;
        }
        return fileDialogs;
    }

    public Optional<Component<?>> componentAt(final float x, final float y) {
        // Unlike the other root-dependent methods, hit testing before binding is not an error:
        // there is simply nothing on screen yet, so the answer is empty.
        if (this.root == null) {
            return Optional.empty();
        }
        return this.root.componentAt(x, y);
    }

    public Overlays overlays() {
        // Overlays live on the root, so this throws until bindRoot has run.
        if (this.root == null) {
            throw new IllegalStateException("This factory has no host yet");
        }
        return this.root.overlays();
    }

    public Shortcuts shortcuts() {
        // Shortcuts are owned by the root; before binding this throws like overlays and animator.
        if (this.root == null) {
            throw new IllegalStateException("This factory has no host yet");
        }
        return this.root.shortcuts();
    }

    public Text keyText(final KeyStroke stroke) {
        // The shortcut modifier comes from the platform conventions, so the same stroke can be
        // named differently on different platforms.
        return KeyNames.text(Objects.requireNonNull(stroke, "stroke"), this.platform.conventions().shortcutModifier());
    }

    @Override
    public AnchorPanel anchorPanel() {
        return new AnchorPanelImpl(this);
    }

    @Override
    public StackPanel stackPanel() {
        // With no orientation given, a stack panel runs vertically, while wrapPanel() below
        // defaults to horizontal.
        return new StackPanelImpl(this, Orientation.VERTICAL);
    }

    public StackPanel stackPanel(final Orientation orientation) {
        return new StackPanelImpl(this, orientation);
    }

    @Override
    public GridPanel gridPanel() {
        return new GridPanelImpl(this);
    }

    @Override
    public WrapPanel wrapPanel() {
        // The default wrap runs horizontally; wrapPanel(Orientation) takes the axis explicitly.
        return new WrapPanelImpl(this, Orientation.HORIZONTAL);
    }

    public WrapPanel wrapPanel(final Orientation orientation) {
        return new WrapPanelImpl(this, orientation);
    }

    @Override
    public AbsolutePanel absolutePanel() {
        return new AbsolutePanelImpl(this);
    }

    @Override
    public ScrollPanel scrollPanel() {
        return new ScrollPanelImpl(this);
    }

    @Override
    public Spacer spacer() {
        return new SpacerImpl(this);
    }

    public Label label(final Text text) {
        return new LabelImpl(this, text);
    }

    @Override
    public Label cellLabel(final Text text) {
        // Cells are one line each: the text elides and sits at the middle left.
        final Label label = this.label(text).setOverflow(TextOverflow.ELLIPSIS).setAnchor(Anchor.MIDDLE_LEFT);
        // The padding is applied as a theme margin on the node, so a theme change reaches an
        // existing cell.
        return cellPadded(label);
    }

    public Component<?> cell(final Object value) {
        // Name, icon and tooltip are all asked of the same Appearances object, so one cell shows a
        // consistent view of its value.
        final Appearances appearances = appearances();
        final Text name = appearances.nameOf(value);
        final Optional<Visual> icon = appearances.iconOf(value);
        // With an icon the row text is the icon visual, the single-space gap and then the name;
        // without one it is the name alone.
        final Label row = cellLabel(icon.isEmpty() ? name : Text.concat(Text.visual(icon.get()), CELL_GAP, name));
        // The tooltip is asked for each time the pointer comes over the row, so it stays current with the value.
        final Runnable ask = () -> appearances.tooltipOf(value)
            .ifPresentOrElse(row::setTooltip, row::clearTooltip);
        // Run once up front so the row has its tooltip before the pointer has ever entered it.
        ask.run();
        // Returns whatever onEvent returns, with the pointer-enter handler attached.
        return row.onEvent(InputEvents.POINTER_ENTER, event -> ask.run());
    }

    public <C extends Component<?>> C cellPadded(final C component) {
        // When the theme has no list.cell.padding entry the default is used, which is 4 above and
        // below and 0 at the sides. nodeOf throws for a component from another factory, so only
        // this factory's components can be padded.
        nodeOf(component).setThemeMargin(theme -> theme.insetsOr("list.cell.padding", DEFAULT_CELL_PADDING));
        return component;
    }

    @Override
    public org.renvebex.strata.api.control.display.Image image() {
        // Each call returns a new image with no sprite or visual; the overloads below set one at
        // construction.
        return new org.renvebex.strata.core.control.display.ImageImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.display.Avatar avatar() {
        return new org.renvebex.strata.core.control.display.AvatarImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.display.InfoBar infoBar() {
        return new org.renvebex.strata.core.control.display.InfoBarImpl(this);
    }

    public org.renvebex.strata.api.control.display.Image image(final org.renvebex.strata.api.theme.SpriteId sprite) {
        return new org.renvebex.strata.core.control.display.ImageImpl(this, sprite);
    }

    public org.renvebex.strata.api.control.display.Image image(final org.renvebex.strata.api.visual.Visual visual) {
        return new org.renvebex.strata.core.control.display.ImageImpl(this, visual);
    }

    public org.renvebex.strata.api.control.button.Button button(final Text text) {
        return new org.renvebex.strata.core.control.button.ButtonImpl(this, text);
    }

    public org.renvebex.strata.api.control.button.DropDownButton dropDownButton(final Text text) {
        return new org.renvebex.strata.core.control.button.DropDownButtonImpl(this, text);
    }

    public org.renvebex.strata.api.control.button.CheckBox checkBox(final Text text) {
        return new org.renvebex.strata.core.control.button.CheckBoxImpl(this, text);
    }

    @Override
    public org.renvebex.strata.api.control.field.Slider slider() {
        return new org.renvebex.strata.core.control.field.SliderImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.field.TextBox textBox() {
        return new org.renvebex.strata.core.control.field.TextBoxImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.field.PasswordTextBox passwordTextBox() {
        return new org.renvebex.strata.core.control.field.PasswordTextBoxImpl(this);
    }

    public <T> org.renvebex.strata.api.control.collection.ListView<T> listView(
            final java.util.function.Function<? super T, ? extends Component<?>> cellFactory) {
        // The caller receives the result of standalone() on the new list view, not the bare
        // instance.
        return new org.renvebex.strata.core.control.collection.ListViewImpl<T>(this, cellFactory).standalone();
    }

    public <T> org.renvebex.strata.api.control.button.CycleButton<T> cycleButton(
            final Text text, final java.util.function.Function<? super T, ?> valueLabelFunction) {
        return new org.renvebex.strata.core.control.button.CycleButtonImpl<>(this, text, valueLabelFunction);
    }

    public <T> org.renvebex.strata.api.control.collection.ComboBox<T> comboBox(
            final java.util.function.Function<? super T, ?> labelFunction) {
        return new org.renvebex.strata.core.control.collection.ComboBoxImpl<>(this, labelFunction);
    }

    public org.renvebex.strata.api.control.window.Window window(final Text title) {
        return new org.renvebex.strata.core.control.window.WindowImpl(this, title);
    }

    public org.renvebex.strata.api.control.window.MessageBox messageBox(final Text title, final Text message,
            final org.renvebex.strata.api.control.window.MessageBox.Buttons buttons) {
        // All three arguments are null-checked here, before the message box is constructed.
        return new org.renvebex.strata.core.control.window.MessageBoxImpl(this,
                Objects.requireNonNull(title, "title"), Objects.requireNonNull(message, "message"),
                Objects.requireNonNull(buttons, "buttons"));
    }

    @Override
    public org.renvebex.strata.api.control.pane.TabBar tabBar() {
        return new org.renvebex.strata.core.control.pane.TabBarImpl(this);
    }

    public org.renvebex.strata.api.control.pane.Tab tab(final Text text) {
        // A tab is built from its text alone, without this factory; menu and navigation items
        // below are built the same way.
        return new org.renvebex.strata.core.control.pane.TabImpl(text);
    }

    @Override
    public org.renvebex.strata.api.control.display.ProgressBar progressBar() {
        return new org.renvebex.strata.core.control.display.ProgressBarImpl(this);
    }

    public org.renvebex.strata.api.control.display.Separator separator(final Orientation orientation) {
        return new org.renvebex.strata.core.control.display.SeparatorImpl(this, orientation);
    }

    public <T> org.renvebex.strata.api.control.button.RadioGroup<T> radioGroup() {
        return new org.renvebex.strata.core.control.button.RadioGroupImpl<>(this);
    }

    public org.renvebex.strata.api.control.button.ToggleButton toggleButton(final Text text) {
        return new org.renvebex.strata.core.control.button.ToggleButtonImpl(this, text);
    }

    public org.renvebex.strata.api.control.button.ToggleSwitch toggleSwitch(final Text text) {
        return new org.renvebex.strata.core.control.button.ToggleSwitchImpl(this, text);
    }

    @Override
    public org.renvebex.strata.api.control.field.Spinner spinner() {
        return new org.renvebex.strata.core.control.field.SpinnerImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.field.TextArea textArea() {
        return new org.renvebex.strata.core.control.field.TextAreaImpl(this);
    }

    @Override
    public <T> org.renvebex.strata.api.control.collection.TableView<T> tableView() {
        return new org.renvebex.strata.core.control.collection.TableViewImpl<>(this);
    }

    public <T> org.renvebex.strata.api.control.collection.TableColumn<T> tableColumn(final Text title) {
        return new org.renvebex.strata.core.control.collection.TableColumnImpl<>(this, title);
    }

    public <T> org.renvebex.strata.api.control.collection.TreeView<T> treeView(
            final java.util.function.Function<? super T, ? extends Component<?>> cellFactory) {
        return new org.renvebex.strata.core.control.collection.TreeViewImpl<>(this, cellFactory);
    }

    @Override
    public org.renvebex.strata.api.control.menu.Menu menu() {
        return new org.renvebex.strata.core.control.menu.MenuImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.menu.MenuBar menuBar() {
        return new org.renvebex.strata.core.control.menu.MenuBarImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.menu.Flyout flyout() {
        return new org.renvebex.strata.core.control.menu.FlyoutImpl(this);
    }

    public org.renvebex.strata.api.control.menu.MenuItem menuItem(final Text text) {
        // Menu items receive only their text, not the factory.
        return new org.renvebex.strata.core.control.menu.MenuItemImpl(text);
    }

    public org.renvebex.strata.api.control.menu.RadioMenuItem radioMenuItem(final Text text) {
        return new org.renvebex.strata.core.control.menu.RadioMenuItemImpl(text);
    }

    public org.renvebex.strata.api.control.menu.CheckMenuItem checkMenuItem(final Text text) {
        return new org.renvebex.strata.core.control.menu.CheckMenuItemImpl(text);
    }

    public org.renvebex.strata.api.control.menu.SubmenuItem submenuItem(final Text text) {
        return new org.renvebex.strata.core.control.menu.SubmenuItemImpl(text);
    }

    public org.renvebex.strata.api.control.menu.MenuSeparator menuSeparator() {
        return new org.renvebex.strata.core.control.menu.MenuSeparatorImpl();
    }

    public org.renvebex.strata.api.control.pane.Expander expander(final Text title) {
        return new org.renvebex.strata.core.control.pane.ExpanderImpl(this, title);
    }

    public org.renvebex.strata.api.control.pane.SplitPane splitPane(final Orientation axis) {
        return new org.renvebex.strata.core.control.pane.SplitPaneImpl(this, axis);
    }

    public <T> org.renvebex.strata.api.control.collection.GridView<T> gridView(
            final java.util.function.Function<? super T, ? extends Component<?>> cellFactory) {
        return new org.renvebex.strata.core.control.collection.GridViewImpl<>(this, cellFactory);
    }

    @Override
    public org.renvebex.strata.api.control.pane.ScrollBar scrollBar() {
        return new org.renvebex.strata.core.control.pane.ScrollBarImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.display.BusyIndicator busyIndicator() {
        return new org.renvebex.strata.core.control.display.BusyIndicatorImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.field.ColorPicker colorPicker() {
        return new org.renvebex.strata.core.control.field.ColorPickerImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.pane.NavigationView navigationView() {
        return new org.renvebex.strata.core.control.pane.NavigationViewImpl(this);
    }

    public org.renvebex.strata.api.control.pane.NavigationItem navigationItem(final Text text) {
        // Navigation items, headers and separators are built without this factory.
        return new org.renvebex.strata.core.control.pane.NavigationItemImpl(text);
    }

    public org.renvebex.strata.api.control.pane.NavigationHeader navigationHeader(final Text text) {
        return new org.renvebex.strata.core.control.pane.NavigationHeaderImpl(text);
    }

    public org.renvebex.strata.api.control.pane.NavigationSeparator navigationSeparator() {
        return new org.renvebex.strata.core.control.pane.NavigationSeparatorImpl();
    }

    @Override
    public org.renvebex.strata.api.control.field.CalendarView calendarView() {
        return new org.renvebex.strata.core.control.field.CalendarViewImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.field.DatePicker datePicker() {
        return new org.renvebex.strata.core.control.field.DatePickerImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.field.TimePicker timePicker() {
        return new org.renvebex.strata.core.control.field.TimePickerImpl(this);
    }

    @Override
    public org.renvebex.strata.api.control.field.DateTimePicker dateTimePicker() {
        return new org.renvebex.strata.core.control.field.DateTimePickerImpl(this);
    }

    public ComponentPeer createPeer(final CustomComponent<?> owner, final ComponentHooks hooks) {
        // The Node is built with this factory, so nodeOf later accepts the custom component whose
        // peer it is. The caller's hooks are wrapped in ExtensionHooks first.
        return new Node(this, owner, new ExtensionHooks(hooks));
    }

    public ContainerPeer createContainerPeer(final CustomComponent<?> owner, final ComponentHooks hooks) {
        // The last argument is true only for an owner that is a CustomComposite but not a
        // CustomContainer; a plain CustomComponent or any CustomContainer gets false.
        return new ContainerNode(this, owner, new ExtensionHooks(hooks),
            owner instanceof CustomComposite && !(owner instanceof CustomContainer));
    }

    public org.renvebex.strata.api.component.registry.ComponentRegistry components() {
        // The registry is one shared instance, so every factory sees the same registrations.
        return org.renvebex.strata.core.registry.ComponentRegistryImpl.INSTANCE;
    }

    public <T> T create(final Class<T> type) {
        // Unlike tryCreate, a missing registration throws, and the message names the requested
        // class.
        return this.tryCreate(type).orElseThrow(() -> new IllegalStateException("No component is registered for "
            + type.getName() + "; is the library that provides it installed?"));
    }

    public <T> Optional<T> tryCreate(final Class<T> type) {
        // Empty when the type has no entry. Otherwise the checked result of make is cast to the
        // requested type, which cannot fail after make's instance check.
        return org.renvebex.strata.core.registry.ComponentRegistryImpl.INSTANCE.entry(type)
            .map(entry -> type.cast(make(entry, type)));
    }

    public Component<?> create(final org.renvebex.strata.api.component.registry.ComponentId id) {
        // Fails with a message that names the id when nothing is registered for it.
        return this.tryCreate(id).orElseThrow(() -> new IllegalStateException("No component is registered as " + id
            + "; is the library that provides it installed?"));
    }

    public Optional<Component<?>> tryCreate(final org.renvebex.strata.api.component.registry.ComponentId id) {
        // The entry's own type is passed as the asked type, so make checks against that type only.
        return org.renvebex.strata.core.registry.ComponentRegistryImpl.INSTANCE.entry(id)
            .map(entry -> make(entry, entry.type()));
    }

    private Component<?> make(final org.renvebex.strata.core.registry.ComponentRegistryImpl.Entry entry,
            final Class<?> asked) {
        // The maker receives this factory, which is what the ownership check below relies on.
        final Component<?> component = entry.maker().make(this);
        // A null result is reported against the maker instead of failing later as a
        // NullPointerException.
        if (component == null) {
            throw new IllegalStateException("The maker registered for " + entry.describe() + " returned null");
        }

        // A component of the wrong type means a broken maker; the message names it.
        if (!entry.type().isInstance(component) || !asked.isInstance(component)) {
            // The message gives the actual class and the registered type; when only the asked type
            // fails, it still names the registered type.
            throw new IllegalStateException("The maker registered for " + entry.describe() + " returned a "
                + component.getClass().getName() + ", which is not a " + entry.type().getName());
        }

        // One made with some other factory is refused by nodeOf and reported against the maker.
        try {
            // Called only for its checks; the node itself is not used here.
            nodeOf(component);
        } catch (final IllegalArgumentException e) {
            // The original exception is kept as the cause, so its detail stays visible in the
            // stack trace.
            throw new IllegalStateException("The maker registered for " + entry.describe()
                + " must make its component with the factory it is given", e);
        }
        return component;
    }

    public Node nodeOf(final Component<?> component) {
        Objects.requireNonNull(component, "component");
        // Built-in components know their node; a custom component reaches one through its peer.
        final Node node;
        // Built-in components are tested first; a component that is both built-in and custom would
        // take this branch.
        if (component instanceof BuiltInComponent<?> builtIn) {
            node = builtIn.node();
        } else if (component instanceof CustomComponent<?> custom
                && custom.peer() instanceof final Node peer) {
            node = peer;
        } else {
            throw new IllegalArgumentException(component.getClass().getName()
                + " has no Strata implementation behind it. Make components with ComponentFactory, or extend"
                + " CustomComponent; do not implement component interfaces directly.");
        }
        // This is an identity comparison, so an equal but separate factory still counts as
        // different. For example, a component made by one host's factory and passed to another
        // host's factory is refused here.
        if (node.factory() != this) {
            throw new IllegalArgumentException(component
                + " was made by a different ComponentFactory; components cannot move between hosts");
        }
        return node;
    }
}
