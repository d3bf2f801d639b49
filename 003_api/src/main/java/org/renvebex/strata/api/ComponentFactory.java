package org.renvebex.strata.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.renvebex.strata.api.animation.Animator;
import org.renvebex.strata.api.appearance.Appearances;
import org.renvebex.strata.api.command.Shortcuts;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.registry.ComponentId;
import org.renvebex.strata.api.component.registry.ComponentRegistry;
import org.renvebex.strata.api.control.attribute.popup.Popup;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.control.button.CheckBox;
import org.renvebex.strata.api.control.button.CycleButton;
import org.renvebex.strata.api.control.button.DropDownButton;
import org.renvebex.strata.api.control.button.RadioGroup;
import org.renvebex.strata.api.control.button.ToggleButton;
import org.renvebex.strata.api.control.button.ToggleSwitch;
import org.renvebex.strata.api.control.collection.ComboBox;
import org.renvebex.strata.api.control.collection.GridView;
import org.renvebex.strata.api.control.collection.ListView;
import org.renvebex.strata.api.control.collection.TableColumn;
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
import org.renvebex.strata.api.control.menu.CheckMenuItem;
import org.renvebex.strata.api.control.menu.Flyout;
import org.renvebex.strata.api.control.menu.Menu;
import org.renvebex.strata.api.control.menu.MenuBar;
import org.renvebex.strata.api.control.menu.MenuItem;
import org.renvebex.strata.api.control.menu.MenuSeparator;
import org.renvebex.strata.api.control.menu.RadioMenuItem;
import org.renvebex.strata.api.control.menu.SubmenuItem;
import org.renvebex.strata.api.control.pane.Expander;
import org.renvebex.strata.api.control.pane.NavigationHeader;
import org.renvebex.strata.api.control.pane.NavigationItem;
import org.renvebex.strata.api.control.pane.NavigationSeparator;
import org.renvebex.strata.api.control.pane.NavigationView;
import org.renvebex.strata.api.control.pane.ScrollBar;
import org.renvebex.strata.api.control.pane.SplitPane;
import org.renvebex.strata.api.control.pane.Tab;
import org.renvebex.strata.api.control.pane.TabBar;
import org.renvebex.strata.api.control.window.MessageBox;
import org.renvebex.strata.api.control.window.Window;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.event.cause.CauseStack;
import org.renvebex.strata.api.extension.CustomComponent;
import org.renvebex.strata.api.extension.peer.ComponentHooks;
import org.renvebex.strata.api.extension.peer.ComponentPeer;
import org.renvebex.strata.api.extension.peer.ContainerPeer;
import org.renvebex.strata.api.file.FileDialogs;
import org.renvebex.strata.api.input.KeyStroke;
import org.renvebex.strata.api.layout.AbsolutePanel;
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
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.transfer.Transfer;
import org.renvebex.strata.api.visual.Visual;

/**
 * Creates components of every type.
 */
public interface ComponentFactory {

    /**
     * Padding inside each cell of a view.
     */
    float CELL_PADDING = 4;

    /**
     * The theme this factory's components style themselves from.
     *
     * @return the theme
     */
    Theme theme();

    /**
     * The overlays this factory's components draw onto.
     *
     * @return the overlays
     */
    Overlays overlays();

    /**
     * The cause stack of this factory.
     *
     * @return the cause stack
     */
    CauseStack causes();

    /**
     * The ui thread of this factory — see {@link UiThread}.
     *
     * @return the ui thread
     */
    UiThread uiThread();

    /**
     * The animator of this factory — see {@link Animator}.
     *
     * @return the animator
     */
    Animator animator();

    /**
     * The clipboard this factory's components copy to and paste from.
     *
     * @return the clipboard, or empty
     */
    Optional<Transfer> clipboard();

    /**
     * Replaces the clipboard with {@code transfer}.
     *
     * @param transfer the clip to place
     */
    void setClipboard(Transfer transfer);

    /**
     * The component under the point {@code (x, y)}.
     *
     * @param x the point's x
     * @param y the point's y
     * @return the component under the point, or empty
     */
    Optional<Component<?>> componentAt(float x, float y);

    /**
     * The file and folder pickers of this factory — see {@link FileDialogs}.
     *
     * @return the file dialogs
     */
    FileDialogs fileDialogs();

    /**
     * Delivers the values of {@code source} to {@code listener}.
     *
     * @param source the source to watch
     * @param listener the listener for the source's values
     * @param <T> the value's type
     * @return a subscription cancelling the watch
     */
    <T> Subscription watch(Source<T> source, Consumer<? super T> listener);

    /**
     * The shortcut registry of this factory.
     *
     * @return the shortcut registry
     */
    Shortcuts shortcuts();

    /**
     * Renders a key chord as its display text.
     *
     * @param key the chord to render
     * @return the chord's display text
     */
    Text keyText(KeyStroke key);

    /**
     * Creates an anchor panel.
     *
     * @return the anchor panel
     */
    AnchorPanel anchorPanel();

    /**
     * Creates a stack panel.
     *
     * @return the stack panel
     */
    StackPanel stackPanel();

    /**
     * Creates a stack panel laying its children along {@code orientation}.
     *
     * @param orientation the direction the children line up in
     * @return the stack panel
     */
    StackPanel stackPanel(Orientation orientation);

    /**
     * Creates a grid panel.
     *
     * @return the grid panel
     */
    GridPanel gridPanel();

    /**
     * Creates a wrap panel.
     *
     * @return the wrap panel
     */
    WrapPanel wrapPanel();

    /**
     * Creates a wrap panel filling along {@code orientation}.
     *
     * @param orientation the direction the children fill in
     * @return the wrap panel
     */
    WrapPanel wrapPanel(Orientation orientation);

    /**
     * Creates an absolute layout panel.
     *
     * @return the absolute layout panel
     */
    AbsolutePanel absolutePanel();

    /**
     * Creates a scroll panel.
     *
     * @return the scroll panel
     */
    ScrollPanel scrollPanel();

    /**
     * Creates a spacer.
     *
     * @return the spacer
     */
    Spacer spacer();

    /**
     * Creates a sized spacer.
     *
     * @param width the preferred width
     * @param height the preferred height
     * @return the spacer
     */
    default Spacer spacer(float width, float height) {
      // Relies on setSize returning the Spacer for chaining; the size is applied after the spacer
      // is created, so the factory's own defaults are overwritten.
      return this.spacer().setSize(width, height);
    }

    /**
     * Creates an empty label.
     *
     * @return the label
     */
    default Label label() {
      // The no-argument form goes through the String overload and then the Text overload, so an
      // implementation only needs to supply label(Text) for all three to agree.
      return this.label("");
    }

    /**
     * Creates a label showing {@code text}.
     *
     * @param text the text
     * @return the label
     */
    Label label(Text text);

    /**
     * Creates a label showing {@code text}.
     *
     * @param text the text
     * @return the label
     */
    default Label label(String text) {
      // Every String overload in this interface wraps its argument with Text.of and delegates to
      // the Text form; whether null is accepted is decided by Text.of.
      return this.label(Text.of(text));
    }

    /**
     * Creates a table or grid cell's label showing {@code text}.
     *
     * @param text the cell's text
     * @return the label
     */
    Label cellLabel(Text text);

    /**
     * Creates an empty table or grid cell's label.
     *
     * @return the label
     */
    default Label cellLabel() {
      // Same chain as label(): no-argument, then String, then cellLabel(Text), the one abstract
      // form.
      return this.cellLabel("");
    }

    /**
     * Creates a table or grid cell's label showing {@code text}.
     *
     * @param text the cell's text
     * @return the label
     */
    default Label cellLabel(final String text) {
      return this.cellLabel(Text.of(text));
    }

    /**
     * The appearance registry — see {@link Strata#appearances()}.
     *
     * @return the appearance registry
     */
    default Appearances appearances() {
      // Ignores this factory and goes to the global Strata provider, so every factory shares one
      // appearance registry. The first call may load the provider and throws IllegalStateException
      // unless exactly one is on the class path.
      return Strata.appearances();
    }

    /**
     * The registry of declared components — see {@link Strata#components()}.
     *
     * @return the component registry
     */
    default ComponentRegistry components() {
      // Also global rather than per factory; the same provider loading and failure apply as for
      // appearances().
      return Strata.components();
    }

    /**
     * Builds a component of a declared type.
     *
     * @param type the declared component class
     * @param <T> the component type
     * @return the component
     */
    <T> T create(Class<T> type);

    /**
     * Builds a component of a declared type, or yields empty.
     *
     * @param type the declared component class
     * @param <T> the component type
     * @return the component, or empty
     */
    <T> Optional<T> tryCreate(Class<T> type);

    /**
     * Builds a component from a declaration addressed by its {@link ComponentId}.
     *
     * @param id the declared component's id
     * @return the component
     */
    Component<?> create(ComponentId id);

    /**
     * Builds a component from a declaration addressed by its {@link ComponentId}, or yields
     * empty.
     *
     * @param id the declared component's id
     * @return the component, or empty
     */
    Optional<Component<?>> tryCreate(ComponentId id);

    /**
     * Builds a single component showing {@code value}.
     *
     * @param value what the cell shows
     * @return the cell's component
     */
    Component<?> cell(Object value);

    /**
     * Creates an image.
     *
     * @return the image
     */
    Image image();

    /**
     * Creates an image showing the theme sprite {@code spriteId}.
     *
     * @param spriteId the sprite's id in the theme
     * @return the image
     */
    Image image(SpriteId spriteId);

    /**
     * Creates an image showing {@code visual}.
     *
     * @param visual the visual
     * @return the image
     */
    Image image(Visual visual);

    /**
     * Creates an image with {@code image} as its value.
     *
     * @param image the value
     * @return the image
     */
    default Image image(Object image) {
      // The value is set after creation through setValue; the parameter type is Object, so a
      // SpriteId or Visual whose static type is Object lands here and not in the typed overloads.
      return this.image().setValue(image);
    }

    /**
     * Creates an avatar.
     *
     * @return the avatar
     */
    Avatar avatar();

    /**
     * Creates an avatar with {@code avatar} as its value.
     *
     * @param avatar the value
     * @return the avatar
     */
    default Avatar avatar(Object avatar) {
      // Set after creation through setValue, as in image(Object).
      return this.avatar().setValue(avatar);
    }

    /**
     * Creates an info bar.
     *
     * @return the info bar
     */
    InfoBar infoBar();

    /**
     * Creates an info bar showing a severity-marked title and message.
     *
     * @param severity the bar's severity
     * @param title the title
     * @param message the message
     * @return the info bar
     */
    default InfoBar infoBar(final InfoBar.Severity severity, final Text title, final Text message) {
      // Severity, title and text are applied in that order to the new bar; each setter must return
      // the InfoBar for the chain to compile.
      return this.infoBar().setSeverity(severity).setTitle(title).setText(message);
    }

    /**
     * Creates an info bar showing a severity-marked title and message.
     *
     * @param severity the bar's severity
     * @param title the title
     * @param message the message
     * @return the info bar
     */
    default InfoBar infoBar(final InfoBar.Severity severity, final String title, final String message) {
      // Both strings are wrapped separately before delegating, so the Text overload is the single
      // place a bar's contents are set.
      return this.infoBar(severity, Text.of(title), Text.of(message));
    }

    /**
     * Creates an empty button.
     *
     * @return the button
     */
    default Button button() {
      // The no-argument button goes through the String and then the Text overload.
      return this.button("");
    }

    /**
     * Creates a button showing {@code text}.
     *
     * @param text the text
     * @return the button
     */
    Button button(Text text);

    /**
     * Creates a button showing {@code text}.
     *
     * @param text the text
     * @return the button
     */
    default Button button(String text) {
      return this.button(Text.of(text));
    }

    /**
     * Creates an empty drop-down button.
     *
     * @return the button
     */
    default DropDownButton dropDownButton() {
      // The no-argument drop-down button follows the same String-then-Text chain, with no popup
      // attached.
      return this.dropDownButton("");
    }

    /**
     * Creates a drop-down button showing {@code text}.
     *
     * @param text the text
     * @return the button
     */
    DropDownButton dropDownButton(Text text);

    /**
     * Creates a drop-down button showing {@code text}.
     *
     * @param text the text
     * @return the button
     */
    default DropDownButton dropDownButton(final String text) {
      return this.dropDownButton(Text.of(text));
    }

    /**
     * Creates a drop-down button showing {@code text} with {@code popup}.
     *
     * @param text the text
     * @param popup the popup
     * @return the button
     */
    default DropDownButton dropDownButton(final Text text, final Popup<?> popup) {
      // The popup is attached after the button is built from the text overload, so a subclass that
      // overrides dropDownButton(Text) also governs this form.
      return this.dropDownButton(text).setPopup(popup);
    }

    /**
     * Creates a drop-down button showing {@code text} with {@code popup}.
     *
     * @param text the text
     * @param popup the popup
     * @return the button
     */
    default DropDownButton dropDownButton(final String text, final Popup<?> popup) {
      // Wraps the text and reuses the Text-and-popup form, so the popup is always attached by the
      // same path.
      return this.dropDownButton(Text.of(text), popup);
    }

    /**
     * Creates an empty checkbox.
     *
     * @return the checkbox
     */
    default CheckBox checkBox() {
      // The no-argument checkbox follows the same String-then-Text chain.
      return this.checkBox("");
    }

    /**
     * Creates a checkbox labelled {@code label}.
     *
     * @param label the label
     * @return the checkbox
     */
    CheckBox checkBox(Text label);

    /**
     * Creates a checkbox labelled {@code label}.
     *
     * @param label the label
     * @return the checkbox
     */
    default CheckBox checkBox(final String label) {
      return this.checkBox(Text.of(label));
    }

    /**
     * Creates a slider.
     *
     * @return the slider
     */
    Slider slider();

    /**
     * Creates a single-line text box.
     *
     * @return the text box
     */
    TextBox textBox();

    /**
     * Creates a password text box.
     *
     * @return the password text box
     */
    PasswordTextBox passwordTextBox();

    /**
     * Creates a list view, building a row per item with {@link #cell}.
     *
     * @param <T> the item type
     * @return the list view
     */
    default <T> ListView<T> listView() {
      // A method reference to cell(Object) fits any T, because cell accepts Object; one
      // implementation of cell therefore sets the default rows of list, tree and grid views.
      return this.listView(this::cell);
    }

    /**
     * Creates a list view, building each row's component from the item through
     * {@code cellFactory}.
     *
     * @param cellFactory builds the component a row shows for an item
     * @param <T> the item type
     * @return the list view
     */
    <T> ListView<T> listView(Function<? super T, ? extends Component<?>> cellFactory);

    /**
     * Creates a combo box labelling each item by the item itself.
     *
     * @param <T> the item type
     * @return the combo box
     */
    default <T> ComboBox<T> comboBox() {
      // Identity passes the item itself as its caption; how that object becomes text is up to the
      // combo box implementation.
      return this.comboBox(Function.identity());
    }

    /**
     * Creates a combo box labelling each item through {@code labelFunction}.
     *
     * @param labelFunction maps an item to its caption
     * @param <T> the item type
     * @return the combo box
     */
    <T> ComboBox<T> comboBox(Function<? super T, ?> labelFunction);

    /**
     * Creates a window.
     *
     * @return the window
     */
    default Window window() {
      // The no-argument window follows the same String-then-Text chain for its title.
      return this.window("");
    }

    /**
     * Creates a window titled {@code title}.
     *
     * @param title the title
     * @return the window
     */
    Window window(Text title);

    /**
     * Creates a window titled {@code title}.
     *
     * @param title the title
     * @return the window
     */
    default Window window(final String title) {
      return this.window(Text.of(title));
    }

    /**
     * Creates an empty message box with an OK button.
     *
     * @return the message box
     */
    default MessageBox messageBox() {
      // The empty message box offers only the OK button set.
      return this.messageBox("", "", MessageBox.Buttons.OK);
    }

    /**
     * Creates a message box titled {@code title} showing {@code message} and {@code buttons}.
     *
     * @param title the title
     * @param message the message
     * @param buttons the button set
     * @return the message box
     */
    MessageBox messageBox(Text title, Text message, MessageBox.Buttons buttons);

    /**
     * Creates a message box titled {@code title} showing {@code message} and {@code buttons}.
     *
     * @param title the title
     * @param message the message
     * @param buttons the button set
     * @return the message box
     */
    default MessageBox messageBox(final String title, final String message, final MessageBox.Buttons buttons) {
      // Title and message are wrapped; the button set is passed through as given.
      return this.messageBox(Text.of(title), Text.of(message), buttons);
    }

    /**
     * Creates a tab bar.
     *
     * @return the tab bar
     */
    TabBar tabBar();

    /**
     * Creates an empty tab.
     *
     * @return the tab
     */
    default Tab tab() {
      // The no-argument tab follows the same String-then-Text chain for its title.
      return this.tab("");
    }

    /**
     * Creates a tab titled {@code title}.
     *
     * @param title the title
     * @return the tab
     */
    Tab tab(Text title);

    /**
     * Creates a tab titled {@code title}.
     *
     * @param title the title
     * @return the tab
     */
    default Tab tab(final String title) {
      return this.tab(Text.of(title));
    }

    /**
     * Creates a progress bar.
     *
     * @return the progress bar
     */
    ProgressBar progressBar();

    /**
     * Creates a horizontal separator.
     *
     * @return the separator
     */
    default Separator separator() {
      // With no orientation given, a separator is horizontal.
      return this.separator(Orientation.HORIZONTAL);
    }

    /**
     * Creates a separator running along {@code orientation}.
     *
     * @param orientation the orientation
     * @return the separator
     */
    Separator separator(final Orientation orientation);

    /**
     * Creates a group of radio buttons.
     *
     * @param <T> the selection's value type
     * @return the radio group
     */
    <T> RadioGroup<T> radioGroup();

    /**
     * Creates an empty toggle button.
     *
     * @return the toggle button
     */
    default ToggleButton toggleButton() {
      // The no-argument toggle button follows the same String-then-Text chain.
      return this.toggleButton("");
    }

    /**
     * Creates a toggle button labelled {@code label}.
     *
     * @param label the label
     * @return the toggle button
     */
    ToggleButton toggleButton(Text label);

    /**
     * Creates a toggle button labelled {@code label}.
     *
     * @param label the label
     * @return the toggle button
     */
    default ToggleButton toggleButton(final String label) {
      return this.toggleButton(Text.of(label));
    }

    /**
     * Creates an empty toggle switch.
     *
     * @return the toggle switch
     */
    default ToggleSwitch toggleSwitch() {
      // The no-argument toggle switch follows the same String-then-Text chain.
      return this.toggleSwitch("");
    }

    /**
     * Creates a toggle switch labelled {@code label}.
     *
     * @param label the label
     * @return the toggle switch
     */
    ToggleSwitch toggleSwitch(Text label);

    /**
     * Creates a toggle switch labelled {@code label}.
     *
     * @param label the label
     * @return the toggle switch
     */
    default ToggleSwitch toggleSwitch(final String label) {
      return this.toggleSwitch(Text.of(label));
    }

    /**
     * Creates a numeric spinner.
     *
     * @return the spinner
     */
    Spinner spinner();

    /**
     * Creates a multi-line text area.
     *
     * @return the text area
     */
    TextArea textArea();

    /**
     * Creates a table.
     *
     * @param <T> the row type
     * @return the table
     */
    <T> TableView<T> tableView();

    /**
     * Creates an empty table column.
     *
     * @param <T> the column's row type
     * @return the table column
     */
    default <T> TableColumn<T> tableColumn() {
      // Type inference carries T through the String overload into tableColumn(Text).
      return this.tableColumn("");
    }

    /**
     * Creates a table column headed {@code title}.
     *
     * @param title the header title
     * @param <T> the column's row type
     * @return the table column
     */
    <T> TableColumn<T> tableColumn(Text title);

    /**
     * Creates a table column headed {@code title}.
     *
     * @param title the header title
     * @param <T> the column's row type
     * @return the table column
     */
    default <T> TableColumn<T> tableColumn(final String title) {
      return this.tableColumn(Text.of(title));
    }

    /**
     * Creates a tree view, building a node per item with {@link #cell}.
     *
     * @param <T> the item type
     * @return the tree view
     */
    default <T> TreeView<T> treeView() {
      // Same default as listView: each node's component comes from cell(Object) unless a factory
      // is given.
      return this.treeView(this::cell);
    }

    /**
     * Creates a tree view, building each node's component from the item through
     * {@code cellFactory}.
     *
     * @param cellFactory builds the component a node shows for an item
     * @param <T> the item type
     * @return the tree view
     */
    <T> TreeView<T> treeView(Function<? super T, ? extends Component<?>> cellFactory);

    /**
     * Creates a menu.
     *
     * @return the menu
     */
    Menu menu();

    /**
     * Creates a menu bar.
     *
     * @return the menu bar
     */
    MenuBar menuBar();

    /**
     * Creates a flyout.
     *
     * @return the flyout
     */
    Flyout flyout();

    /**
     * Creates a flyout showing {@code content}.
     *
     * @param content the component to show
     * @return the flyout
     */
    default Flyout flyout(final Component<?> content) {
      // Content is set after the flyout is built; setContent must return the Flyout.
      return this.flyout().setContent(content);
    }

    /**
     * Creates an empty menu item.
     *
     * @return the menu item
     */
    default MenuItem menuItem() {
      // The no-argument menu item follows the same String-then-Text chain.
      return this.menuItem("");
    }

    /**
     * Creates a menu item labelled {@code label}.
     *
     * @param label the label
     * @return the menu item
     */
    MenuItem menuItem(Text label);

    /**
     * Creates a menu item labelled {@code label}.
     *
     * @param label the label
     * @return the menu item
     */
    default MenuItem menuItem(final String label) {
      return this.menuItem(Text.of(label));
    }

    /**
     * Creates an empty radio menu item.
     *
     * @return the radio menu item
     */
    default RadioMenuItem radioMenuItem() {
      // The no-argument radio menu item follows the same String-then-Text chain.
      return this.radioMenuItem("");
    }

    /**
     * Creates a radio menu item labelled {@code label}.
     *
     * @param label the label
     * @return the radio menu item
     */
    RadioMenuItem radioMenuItem(Text label);

    /**
     * Creates a radio menu item labelled {@code label}.
     *
     * @param label the label
     * @return the radio menu item
     */
    default RadioMenuItem radioMenuItem(final String label) {
      return this.radioMenuItem(Text.of(label));
    }

    /**
     * Creates an empty check menu item.
     *
     * @return the check menu item
     */
    default CheckMenuItem checkMenuItem() {
      // The no-argument check menu item follows the same String-then-Text chain.
      return this.checkMenuItem("");
    }

    /**
     * Creates a check menu item labelled {@code label}.
     *
     * @param label the label
     * @return the check menu item
     */
    CheckMenuItem checkMenuItem(Text label);

    /**
     * Creates a check menu item labelled {@code label}.
     *
     * @param label the label
     * @return the check menu item
     */
    default CheckMenuItem checkMenuItem(final String label) {
      return this.checkMenuItem(Text.of(label));
    }

    /**
     * Creates an empty submenu item.
     *
     * @return the submenu item
     */
    default SubmenuItem submenuItem() {
      // The no-argument submenu item follows the same String-then-Text chain.
      return this.submenuItem("");
    }

    /**
     * Creates a submenu item labelled {@code label}.
     *
     * @param label the label
     * @return the submenu item
     */
    SubmenuItem submenuItem(Text label);

    /**
     * Creates a submenu item labelled {@code label}.
     *
     * @param label the label
     * @return the submenu item
     */
    default SubmenuItem submenuItem(final String label) {
      return this.submenuItem(Text.of(label));
    }

    /**
     * Creates a menu separator.
     *
     * @return the menu separator
     */
    MenuSeparator menuSeparator();

    /**
     * Creates an empty expander.
     *
     * @return the expander
     */
    default Expander expander() {
      // The no-argument expander follows the same String-then-Text chain.
      return this.expander("");
    }

    /**
     * Creates an expander titled {@code title}.
     *
     * @param title the title
     * @return the expander
     */
    Expander expander(Text title);

    /**
     * Creates an expander titled {@code title}.
     *
     * @param title the title
     * @return the expander
     */
    default Expander expander(final String title) {
      return this.expander(Text.of(title));
    }

    /**
     * Creates a horizontal split pane.
     *
     * @return the split pane
     */
    default SplitPane splitPane() {
      // With no orientation given, a split pane is horizontal, matching separator().
      return this.splitPane(Orientation.HORIZONTAL);
    }

    /**
     * Creates a split pane laying its panes along {@code orientation}.
     *
     * @param orientation the orientation
     * @return the split pane
     */
    SplitPane splitPane(Orientation orientation);

    /**
     * Creates a grid view, building a cell per item with {@link #cell}.
     *
     * @param <T> the item type
     * @return the grid view
     */
    default <T> GridView<T> gridView() {
      // Same default as listView: each cell's component comes from cell(Object).
      return this.gridView(this::cell);
    }

    /**
     * Creates a grid view, building each cell's component from the item through {@code cellFactory}.
     *
     * @param cellFactory builds the component a cell shows for an item
     * @param <T> the item type
     * @return the grid view
     */
    <T> GridView<T> gridView(Function<? super T, ? extends Component<?>> cellFactory);

    /**
     * Creates an empty cycle button.
     *
     * @param <T> the cycle's value type
     * @return the cycle button
     */
    default <T> CycleButton<T> cycleButton() {
      // Routes through the Text overload and then the identity label function, so an empty cycle
      // button still labels values by the values themselves.
      return this.cycleButton("");
    }

    /**
     * Creates a cycle button labelled {@code label}, labelling each value by the value itself.
     *
     * @param label the static label
     * @param <T> the cycle's value type
     * @return the cycle button
     */
    default <T> CycleButton<T> cycleButton(final Text label) {
      // Identity labelling, as in comboBox(): each cycle value is its own caption.
      return this.cycleButton(label, Function.identity());
    }

    /**
     * Creates a cycle button labelled {@code label}, labelling each value by the value itself.
     *
     * @param label the static label
     * @param <T> the cycle's value type
     * @return the cycle button
     */
    default <T> CycleButton<T> cycleButton(final String label) {
      return this.cycleButton(Text.of(label));
    }

    /**
     * Creates a cycle button labelled {@code label}, labelling each value through
     * {@code valueLabelFunction}.
     *
     * @param label the static label
     * @param valueLabelFunction maps a cycle value to its caption
     * @param <T> the cycle's value type
     * @return the cycle button
     */
    <T> CycleButton<T> cycleButton(Text label, Function<? super T, ?> valueLabelFunction);

    /**
     * Creates a cycle button labelled {@code label}, labelling each value through
     * {@code valueLabelFunction}.
     *
     * @param label the static label
     * @param valueLabelFunction maps a cycle value to its caption
     * @param <T> the cycle's value type
     * @return the cycle button
     */
    default <T> CycleButton<T> cycleButton(final String label, final Function<? super T, ?> valueLabelFunction) {
      // Only the label is wrapped; the value label function is passed through unchanged.
      return this.cycleButton(Text.of(label), valueLabelFunction);
    }

    /**
     * Creates a slider along {@code orientation}.
     *
     * @param orientation the orientation
     * @return the slider
     */
    default Slider slider(final Orientation orientation) {
      // The orientation is applied after slider() builds the control, so it replaces whatever
      // orientation slider() chose.
      return this.slider().setOrientation(orientation);
    }

    /**
     * Creates a scroll bar.
     *
     * @return the scroll bar
     */
    ScrollBar scrollBar();

    /**
     * Creates a scroll bar running along {@code orientation}.
     *
     * @param orientation the orientation the bar runs along
     * @return the scroll bar
     */
    default ScrollBar scrollBar(final Orientation orientation) {
      // As with slider(Orientation), the orientation overrides the scroll bar's default after
      // creation.
      return this.scrollBar().setOrientation(orientation);
    }

    /**
     * Creates a busy indicator.
     *
     * @return the busy indicator
     */
    BusyIndicator busyIndicator();

    /**
     * Creates a busy indicator showing {@code text}.
     *
     * @param text the text
     * @return the busy indicator
     */
    default BusyIndicator busyIndicator(final Text text) {
      // Text is applied after creation through setText.
      return this.busyIndicator().setText(text);
    }

    /**
     * Creates a busy indicator showing {@code text}.
     *
     * @param text the text
     * @return the busy indicator
     */
    default BusyIndicator busyIndicator(final String text) {
      return this.busyIndicator(Text.of(text));
    }

    /**
     * Creates a navigation view.
     *
     * @return the navigation view
     */
    NavigationView navigationView();

    /**
     * Creates an empty navigation item.
     *
     * @return the navigation item
     */
    default NavigationItem navigationItem() {
      // The no-argument navigation item follows the same String-then-Text chain.
      return this.navigationItem("");
    }

    /**
     * Creates a navigation item labelled {@code label}.
     *
     * @param label the label
     * @return the navigation item
     */
    NavigationItem navigationItem(Text label);

    /**
     * Creates a navigation item labelled {@code label}.
     *
     * @param label the label
     * @return the navigation item
     */
    default NavigationItem navigationItem(final String label) {
      return this.navigationItem(Text.of(label));
    }

    /**
     * Creates an empty navigation header.
     *
     * @return the navigation header
     */
    default NavigationHeader navigationHeader() {
      // The no-argument navigation header follows the same String-then-Text chain.
      return this.navigationHeader("");
    }

    /**
     * Creates a navigation header labelled {@code label}.
     *
     * @param label the section title
     * @return the navigation header
     */
    NavigationHeader navigationHeader(Text label);

    /**
     * Creates a navigation header labelled {@code label}.
     *
     * @param label the section title
     * @return the navigation header
     */
    default NavigationHeader navigationHeader(final String label) {
      return this.navigationHeader(Text.of(label));
    }

    /**
     * Creates a navigation separator.
     *
     * @return the navigation separator
     */
    NavigationSeparator navigationSeparator();

    /**
     * Creates a colour picker.
     *
     * @return the colour picker
     */
    ColorPicker colorPicker();

    /**
     * Creates a calendar view.
     *
     * @return the calendar view
     */
    CalendarView calendarView();

    /**
     * Creates a date picker.
     *
     * @return the date picker
     */
    DatePicker datePicker();

    /**
     * Creates a date picker over {@code date}.
     *
     * @param date the selected date
     * @return the date picker
     */
    default DatePicker datePicker(final LocalDate date) {
      // The date is set after creation; setDate must return the DatePicker.
      return this.datePicker().setDate(date);
    }

    /**
     * Creates a time picker.
     *
     * @return the time picker
     */
    TimePicker timePicker();

    /**
     * Creates a time picker over {@code time}.
     *
     * @param time the selected time
     * @return the time picker
     */
    default TimePicker timePicker(final LocalTime time) {
      // The time is set after creation; setTime must return the TimePicker.
      return this.timePicker().setTime(time);
    }

    /**
     * Creates a date-time picker.
     *
     * @return the date-time picker
     */
    DateTimePicker dateTimePicker();

    /**
     * Creates a date-time picker over {@code dateTime}.
     *
     * @param dateTime the selected date-time
     * @return the date-time picker
     */
    default DateTimePicker dateTimePicker(final LocalDateTime dateTime) {
      // The date-time is set after creation; setDateTime must return the DateTimePicker.
      return this.dateTimePicker().setDateTime(dateTime);
    }

    /**
     * Creates a custom component's peer.
     *
     * @param component the custom component
     * @param hooks the component's hooks
     * @return the peer
     */
    ComponentPeer createPeer(CustomComponent<?> component, ComponentHooks hooks);

    /**
     * Creates a custom component's container peer.
     *
     * @param component the custom component
     * @param hooks the component's hooks
     * @return the container peer
     */
    ContainerPeer createContainerPeer(CustomComponent<?> component, ComponentHooks hooks);
}
