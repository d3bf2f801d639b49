package org.renvebex.strata.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.ItemSlotMouseAction;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.layout.ScrollPanel;
import org.renvebex.strata.api.overlay.Overlay;
import org.renvebex.strata.api.overlay.Overlays;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.theme.ThemeRef;
import org.renvebex.strata.api.transfer.Transfer;
import org.renvebex.strata.core.StrataCore;
import org.renvebex.strata.spi.HeldKeys;
import org.renvebex.strata.spi.ScreenHost;

/**
 * A container screen that hosts a Strata UI around Minecraft's slot grid.
 *
 * <p>The vanilla slots are placed where the {@link MenuPanel} sits, so
 * vanilla still handles hover, clicks, drag spreading and tooltips for the
 * items. Strata owns the rest: drawing, layout and ordinary input.
 *
 * <p>The {@link ContainerContent} builds the content and must add the given
 * {@link MenuPanel} to the tree.
 *
 * @param <M> the menu type
 */
@SuppressWarnings("NullAway")
public class StrataContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    private static final int DEFAULT_IMAGE_WIDTH = 176;

    private static final int DEFAULT_IMAGE_HEIGHT = 166;

    /**
     * Where the menu parks its slots while the panel is not shown, so hidden
     * slots never sit under the mouse.
     */
    private static final int HIDDEN_POS = -100000;

    private final ContainerContent<? super M> content;
    private final Theme theme;
    private final ThemeRef themeRef;
    /** The requested slot rendering, before the client config applies. */
    private final SlotRendering requested;
    private final HeldKeys heldKeys;
    private final Set<Integer> vanillaButtons;
    private final PanelOwner owner;
    private final List<ItemSlotMouseAction> mouseActions;

    private SlotRendering rendering;
    private MinecraftCanvas canvas;
    private ScreenHost host;
    private MenuPanel panel;
    private int quickCraftType;

    private GuiGraphicsExtractor frameGraphics;
    private int frameMouseX;
    private int frameMouseY;
    private float frameA;
    private boolean drawingCarried;
    private boolean recounted;
    private int carriedRemainder;

    private final HostTitle hostTitle = new HostTitle(false);

    private boolean closing;

    /**
     * Creates the screen for a 176x166 container.
     *
     * @param menu the menu this screen reads slots from
     * @param inventory the player's inventory
     * @param title the title vanilla announces for the screen
     * @param content builds the content once Strata's factory exists
     * @param theme the theme hosting the screen
     */
    public StrataContainerScreen(
            final M menu,
            final Inventory inventory,
            final Component title,
            final ContainerContent<? super M> content,
            final ThemeRef theme) {
        this(menu, inventory, title, DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT, content, theme,
                SlotRendering.VANILLA);
    }

    /**
     * Creates the screen for a container of the given size.
     *
     * @param menu the menu this screen reads slots from
     * @param inventory the player's inventory
     * @param title the title vanilla announces for the screen
     * @param imageWidth the width of the vanilla container image
     * @param imageHeight the height of the vanilla container image
     * @param content builds the content once Strata's factory exists
     * @param theme the theme hosting the screen
     * @param slotRendering who renders the vanilla slots
     */
    public StrataContainerScreen(
            final M menu,
            final Inventory inventory,
            final Component title,
            final int imageWidth,
            final int imageHeight,
            final ContainerContent<? super M> content,
            final ThemeRef theme,
            final SlotRendering slotRendering) {
        super(menu, inventory, title, imageWidth, imageHeight);
        this.content = Objects.requireNonNull(content, "content");
        this.theme = null;
        this.themeRef = Objects.requireNonNull(theme, "theme");
        this.requested = Objects.requireNonNull(slotRendering, "slotRendering");
        this.heldKeys = new HeldKeys();
        this.vanillaButtons = new HashSet<>();
        this.owner = new PanelOwner();
        this.mouseActions = new ArrayList<>();
    }

    /**
     * Creates the screen with its theme fixed at construction.
     *
     * @param menu the menu this screen reads slots from
     * @param inventory the player's inventory
     * @param title the title vanilla announces for the screen
     * @param imageWidth the width of the vanilla container image
     * @param imageHeight the height of the vanilla container image
     * @param content builds the content
     * @param theme the fixed theme
     * @param slotRendering who renders the vanilla slots
     */
    public StrataContainerScreen(
            final M menu,
            final Inventory inventory,
            final Component title,
            final int imageWidth,
            final int imageHeight,
            final ContainerContent<? super M> content,
            final Theme theme,
            final SlotRendering slotRendering) {
        super(menu, inventory, title, imageWidth, imageHeight);
        this.content = Objects.requireNonNull(content, "content");
        this.theme = Objects.requireNonNull(theme, "theme");
        this.themeRef = null;
        this.requested = Objects.requireNonNull(slotRendering, "slotRendering");
        this.heldKeys = new HeldKeys();
        this.vanillaButtons = new HashSet<>();
        this.owner = new PanelOwner();
        this.mouseActions = new ArrayList<>();
    }

    /**
     * Who renders the vanilla slots: the client config's choice once the
     * screen is initialised, the requested one before.
     */
    public SlotRendering slotRendering() {
        // Before init, or if init fails, the requested mode is returned instead of the configured
        // one.
        return this.rendering == null ? this.requested : this.rendering;
    }

    @Override
    protected void init() {
        // Vanilla fills this list while `init` runs; keep it to one set of
        // slots.
        this.mouseActions.clear();
        super.init();

        // The host is built once per screen; later init calls, such as on resize, only update
        // scale and size.
        final boolean first = this.host == null;
        if (first) {
            this.rendering = StrataClientConfig
                    .load(StrataClientConfig.file(this.minecraft.gameDirectory.toPath()))
                    .apply(this.requested, menuTypeId(this.menu));
            final MinecraftCanvas mounted = new MinecraftCanvas(this.font);
            this.canvas = mounted;
            final MinecraftPlatform platform = new MinecraftPlatform(this.minecraft, mounted.textMetrics(), this);
            final ScreenHost host = this.themeRef != null
                    ? StrataCore.createScreenHost(platform, this.themeRef, this::closeAgreed)
                    : StrataCore.createScreenHost(platform, this.theme, this::closeAgreed);
            this.host = host;
            host.setPixelsPerUnit(MinecraftPlatform.pixelsPerUnit(this.minecraft));
            host.setSpriteSizes(new MinecraftSpriteSizes(this.minecraft));
            host.resize(this.width, this.height);
            // The factory callback records the MenuPanel so placeMenu can check that the content
            // attached it.
            host.open(factory -> {
                final MenuPanel made = new MenuPanel(factory, this.owner);
                this.panel = made;
                return this.content.build(factory, this.menu, made);
            });
            this.hostTitle.opened(host);
        } else {
            this.host.setPixelsPerUnit(MinecraftPlatform.pixelsPerUnit(this.minecraft));
            this.host.resize(this.width, this.height);
        }
        // A missing MenuPanel throws on the first placement rather than quietly hiding the slots;
        // on later ones, such as after a resize, it only hides them.
        this.placeMenu(first);
    }

    @Override
    public Component getTitle() {
        return this.hostTitle.get(this.host, super.getTitle());
    }

    @Override
    public void onClose() {
        // Asks the host unless the close was already agreed; a refusal keeps the screen open.
        if (!this.closing && this.host != null && !this.host.requestClose()) {
            return;
        }
        super.onClose();
    }

    /**
     * Closes without asking the host again.
     */
    private void closeAgreed() {
        // The flag stops onClose from asking the host again and is reset even when closing throws.
        this.closing = true;
        try {
            this.onClose();
        } finally {
            this.closing = false;
        }
    }

    @Override
    protected void addItemSlotMouseAction(final ItemSlotMouseAction itemSlotMouseAction) {
        super.addItemSlotMouseAction(itemSlotMouseAction);
        // Kept here too, so hover changes can tell the actions.
        this.mouseActions.add(itemSlotMouseAction);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        StrataMinecraft.tick();
    }

    @Override
    public void removed() {
        final ScreenHost host = this.host;
        if (host != null) {
            // Host is set to null so the next init builds a fresh host.
            host.close();
            this.host = null;
            // `init` creates a new host and its textures.
            this.canvas.releaseTextures();
        }
        this.heldKeys.clear();
        this.vanillaButtons.clear();
        super.removed();
    }

    @Override
    public void extractRenderState(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float a) {
        // Placed every frame because layout or visibility may have moved or hidden the panel since
        // the last frame.
        this.placeMenu(false);
        this.host.activeChanged(this.minecraft.isWindowActive());

        this.frameGraphics = graphics;
        this.frameMouseX = mouseX;
        this.frameMouseY = mouseY;
        this.frameA = a;
        // A recount only holds for the drag in progress.
        if (!this.isQuickCrafting) {
            this.recounted = false;
        }

        if (this.rendering == SlotRendering.STRATA) {
            // Strata draws the slots, so the hovered slot is tracked here.
            this.hover(this.pointerOverMenu() ? this.slotAt(mouseX, mouseY) : null);
        }

        this.canvas.begin(graphics, MinecraftPlatform.pixelsPerUnit(this.minecraft));
        this.host.render(this.canvas);

        if (this.rendering == SlotRendering.STRATA) {
            // Drawn after the host so the tooltip sits above Strata's slots.
            this.extractTooltip(graphics, mouseX, mouseY);
        }
        // The carried item is drawn only from here, above everything else.
        this.drawingCarried = true;
        // Reset in finally so a throw while drawing cannot leave carried drawing switched on for
        // later calls.
        try {
            this.extractCarriedItem(graphics, mouseX, mouseY);
        } finally {
            this.drawingCarried = false;
        }
    }

    /**
     * Draws the carried item only when called from {@link #extractRenderState};
     * after a slot left the drag, shows the recounted remainder instead.
     */
    @Override
    public void extractCarriedItem(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        if (!this.drawingCarried) {
            return;
        }
        // The recounted remainder is used only while the same drag is still running; otherwise
        // vanilla's own carried drawing applies.
        if (this.recounted && this.isQuickCrafting) {
            ItemStack carried = this.menu.getCarried();
            if (carried.isEmpty()) {
                return;
            }
            String count = null;
            // With one slot left the real carried stack is shown; with more, its count is replaced
            // by the remainder, and an empty remainder shows a yellow 0.
            if (this.quickCraftSlots.size() > 1) {
                carried = carried.copyWithCount(this.carriedRemainder);
                if (carried.isEmpty()) {
                    count = ChatFormatting.YELLOW + "0";
                }
            }
            // Raised to a new stratum so the carried item draws over the slots and tooltip already
            // drawn this frame.
            graphics.nextStratum();
            // Offset by 8 so the 16-pixel item is centred on the pointer.
            graphics.item(carried, mouseX - 8, mouseY - 8);
            graphics.itemDecorations(this.font, carried, mouseX - 8, mouseY - 8, count);
            return;
        }
        super.extractCarriedItem(graphics, mouseX, mouseY);
    }

    /**
     * Shown only while the pointer routes to the menu.
     */
    @Override
    protected void extractTooltip(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        if (this.pointerOverMenu()) {
            super.extractTooltip(graphics, mouseX, mouseY);
        }
    }

    /**
     * Strata draws its own text, so vanilla's labels are skipped.
     */
    protected void extractLabels(final GuiGraphicsExtractor graphics, final int xm, final int ym) {
    }

    /** Vanilla's render, called by the {@link MenuPanel} when it draws. */
    private void drawVanillaSlots() {
        // Uses the values saved in extractRenderState, so it is only valid while that frame is
        // being drawn.
        super.extractRenderState(this.frameGraphics, this.frameMouseX, this.frameMouseY, this.frameA);
    }

    public void mouseMoved(final double x, final double y) {
        // Kept for file drops, which arrive without a position.
        this.frameMouseX = (int) x;
        this.frameMouseY = (int) y;
        this.host.pointerMoved((float) x, (float) y, MinecraftInput.held(this.minecraft));
    }

    public void onFilesDrop(final List<Path> files) {
        if (files.isEmpty() || this.host == null) {
            return;
        }
        this.host.dropped(
                (float) this.frameMouseX,
                (float) this.frameMouseY,
                Transfer.files(files),
                MinecraftInput.held(this.minecraft));
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        final Overlays overlays = this.host.factory().overlays();
        final int openBefore = overlays.open().size();
        final boolean fromStrata = this.host.pointerButton(
                (float) event.x(),
                (float) event.y(),
                MinecraftInput.button(event.button()),
                true,
                MinecraftInput.modifiers(event));
        // Only a press that opened no new overlay and landed on the menu reaches vanilla; a press
        // that opened a popup stays with Strata.
        if (overlays.open().size() <= openBefore && this.pointerOverMenu()) {
            final boolean wasQuickCrafting = this.isQuickCrafting;
            // Recorded so the matching release and drags go to vanilla even if the pointer has
            // left the menu by then.
            this.vanillaButtons.add(event.button());
            super.mouseClicked(event, doubleClick);
            // Remember the drag type for the MenuPanel.
            if (!wasQuickCrafting && this.isQuickCrafting) {
                // Maps the button that started the drag to a quick-craft type: button 1 gives 0,
                // button 3 gives 1, any other gives 2.
                this.quickCraftType =
                        event.button() == 1 ? 0 :
                                event.button() == 3 ? 1 :
                                        2;
            }
            return true;
        }
        return fromStrata;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        final boolean fromStrata = this.host.pointerButton(
                (float) event.x(),
                (float) event.y(),
                MinecraftInput.button(event.button()),
                false,
                MinecraftInput.modifiers(event));
        // Vanilla gets the release only if it got the press, so each press and release pair stays
        // on one side.
        if (this.vanillaButtons.remove(event.button())) {
            super.mouseReleased(event);
            return true;
        }
        return fromStrata;
    }

    @Override
    public boolean mouseDragged(
            final MouseButtonEvent event, final double dx, final double dy) {
        // Drags go only to vanilla and only for buttons it is tracking; Strata gets no drag events
        // from here.
        if (this.vanillaButtons.contains(event.button())) {
            return super.mouseDragged(event, dx, dy);
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(
            final double x, final double y, final double scrollX, final double scrollY) {
        // Vanilla scrolling on the menu wins; Strata gets the scroll only if vanilla leaves it
        // unhandled.
        if (this.pointerOverMenu() && super.mouseScrolled(x, y, scrollX, scrollY)) {
            return true;
        }
        return this.host.scroll(
                (float) x,
                (float) y,
                MinecraftInput.scrollX(scrollX),
                (float) scrollY,
                MinecraftInput.scrollKind(scrollX, scrollY),
                MinecraftInput.held(this.minecraft));
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final Key key = MinecraftInput.key(event.key());
        final KeyAction action = this.heldKeys.press(key);
        if (this.host.key(key, action, MinecraftInput.modifiers(event))) {
            return true;
        }
        // A modal overlay keeps keys away from vanilla.
        if (hasModal(this.host.factory().overlays())) {
            return false;
        }
        // Off the menu, vanilla must not act on the hovered slot.
        if (this.pointerOverMenu()) {
            return super.keyPressed(event);
        }
        final Slot hovered = this.hoveredSlot;
        // Hovered slot is cleared around the call so slot keys such as drop or hotbar swap do
        // nothing, then put back even if vanilla throws.
        this.hoveredSlot = null;
        try {
            return super.keyPressed(event);
        } finally {
            this.hoveredSlot = hovered;
        }
    }

    @Override
    public boolean keyReleased(final KeyEvent event) {
        final Key key = MinecraftInput.key(event.key());
        this.heldKeys.release(key);
        return this.host.key(key, KeyAction.RELEASE, MinecraftInput.modifiers(event)) || super.keyReleased(event);
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        return this.host.charTyped(event.codepoint(), Modifiers.NONE) || super.charTyped(event);
    }

    /**
     * Lays out the host and places the vanilla slots at the {@link MenuPanel},
     * or hides them while the panel is detached or invisible.
     */
    private void placeMenu(final boolean first) {
        this.host.layout();
        final MenuPanel panel = this.panel;
        // After the first layout a detached panel only hides the slots, since content may remove
        // it later.
        if (panel == null || !panel.isAttached()) {
            if (first) {
                throw new IllegalStateException(
                        "The content of a StrataContainerScreen must add its MenuPanel to the tree");
            }
            this.hideMenu();
            return;
        }
        // A MenuPanel inside a ScrollPanel always throws, since the slots are placed from the
        // panel's unscrolled bounds.
        panel.ancestor(ScrollPanel.class).ifPresent(scroll -> {
            throw new IllegalStateException(
                    "A MenuPanel cannot be inside a ScrollPanel: " + scroll);
        });
        if (!isShown(panel)) {
            this.hideMenu();
            return;
        }
        final Rect bounds = panel.bounds();
        // Bounds are rounded to whole pixels because vanilla slot positions are integers.
        this.leftPos = Math.round(bounds.x());
        this.topPos = Math.round(bounds.y());
    }

    /**
     * Parks the slots and lets go of the hover.
     */
    private void hideMenu() {
        // Moving the origin far off screen keeps every slot away from the pointer; pointerOverMenu
        // also checks this value.
        this.leftPos = HIDDEN_POS;
        this.topPos = HIDDEN_POS;
        this.hover(null);
    }

    /**
     * Sets the hovered slot and tells the mouse actions when a slot with an
     * item stops being hovered.
     */
    private void hover(final Slot slot) {
        final Slot previous = this.hoveredSlot;
        this.hoveredSlot = slot;
        // Only a slot that held an item and is actually replaced triggers onStopHovering; hovering
        // the same slot again sends nothing.
        if (previous != null && previous != slot && previous.hasItem()) {
            for (final ItemSlotMouseAction action : this.mouseActions) {
                if (action.matches(previous)) {
                    action.onStopHovering(previous);
                }
            }
        }
    }

    /**
     * How much of the carried stack is left after spreading it over the
     * slots with the given quick-craft type.
     */
    static int quickCraftRemainder(final ItemStack carried, final Collection<Slot> slots, final int type) {
        if (carried.isEmpty()) {
            return 0;
        }
        // Type 2 copies a full stack without using up the carried one.
        if (type == 2) {
            return carried.getMaxStackSize();
        }
        // Each slot gains the place count plus its current items, capped by the smaller stack
        // limit, and the carried stack pays only the gain. Example: 10 carried over 3 empty slots
        // with a place count of 3 leaves 10 - 9 = 1.
        int remainder = carried.getCount();
        for (final Slot slot : slots) {
            final ItemStack inSlot = slot.getItem();
            final int existing = inSlot.isEmpty() ? 0 : inSlot.getCount();
            // The cap uses both the item's own limit and the slot's limit for this item, so a slot
            // with a lower limit takes fewer.
            final int max = Math.min(carried.getMaxStackSize(), slot.getMaxStackSize(carried));
            final int count = Math.min(
                    AbstractContainerMenu.getQuickCraftPlaceCount(slots.size(), type, carried) + existing, max);
            remainder -= count - existing;
        }
        return remainder;
    }

    /**
     * Whether the component and all its ancestors are visible.
     */
    private static boolean isShown(final org.renvebex.strata.api.component.Component<?> component) {
        for (org.renvebex.strata.api.component.Component<?> cursor = component; cursor != null;
                cursor = cursor.parent().orElse(null)) {
            if (!cursor.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether pointer input goes to vanilla's slots.
     */
    private boolean pointerOverMenu() {
        return this.host != null
                && this.panel != null
                && this.leftPos != HIDDEN_POS
                && routesToMenu(this.host.hovered(), this.host.factory().overlays(), this.panel);
    }

    /**
     * Whether the hovered component lets the pointer reach the menu: never
     * under a modal or over an overlay, always over empty space, a root, or
     * anything inside the panel.
     */
    static boolean routesToMenu(
            final Optional<org.renvebex.strata.api.component.Component<?>> hovered,
            final Overlays overlays,
            final MenuPanel panel) {
        if (hasModal(overlays)) {
            return false;
        }
        if (hovered.isEmpty()) {
            return true;
        }
        final org.renvebex.strata.api.component.Component<?> target = hovered.get();
        // A component inside any overlay, modal or not, keeps the pointer from the menu.
        if (overlays.of(target).isPresent()) {
            return false;
        }
        // A hovered root is treated like empty space so the menu can still take the pointer.
        if (target.parent().isEmpty()) {
            return true;
        }
        for (org.renvebex.strata.api.component.Component<?> cursor = target; cursor != null;
                cursor = cursor.parent().orElse(null)) {
            if (cursor == panel) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any open overlay is modal.
     */
    private static boolean hasModal(final Overlays overlays) {
        for (final Overlay overlay : overlays.open()) {
            if (overlay.isModal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The active slot under a screen point, judged by coordinates only.
     */
    private Slot slotAt(final double x, final double y) {
        for (final Slot slot : this.menu.slots) {
            // Only active slots count, each a 16 by 16 square from its slot position; the first
            // match in menu order is returned.
            if (slot.isActive() && this.isHovering(slot.x, slot.y, 16, 16, x, y)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * The registry id of the menu's type, or {@code null} when the menu has
     * no type.
     */
    private static Identifier menuTypeId(final AbstractContainerMenu menu) {
        try {
            // A menu with no type throws here, and null is then passed on to the client config.
            return BuiltInRegistries.MENU.getKey(menu.getType());
        } catch (final UnsupportedOperationException noType) {
            return null;
        }
    }

    /**
     * Gives the {@link MenuPanel} live access to this screen's state.
     */
    private final class PanelOwner implements MenuPanel.Owner {

        @Override
        public AbstractContainerMenu menu() {
            return StrataContainerScreen.this.menu;
        }

        @Override
        public int imageWidth() {
            return StrataContainerScreen.this.imageWidth;
        }

        @Override
        public int imageHeight() {
            return StrataContainerScreen.this.imageHeight;
        }

        @Override
        public SlotRendering slotRendering() {
            return StrataContainerScreen.this.slotRendering();
        }

        @Override
        public Slot hoveredSlot() {
            return StrataContainerScreen.this.hoveredSlot;
        }

        @Override
        public boolean isQuickCrafting() {
            return StrataContainerScreen.this.isQuickCrafting;
        }

        @Override
        public Set<Slot> quickCraftSlots() {
            return StrataContainerScreen.this.quickCraftSlots;
        }

        @Override
        public int quickCraftType() {
            return StrataContainerScreen.this.quickCraftType;
        }

        @Override
        public void dropFromDrag(final Slot slot) {
            final StrataContainerScreen<M> screen = StrataContainerScreen.this;
            // Removing the slot and recounting marks the carried stack as recounted until the drag
            // ends.
            screen.quickCraftSlots.remove(slot);
            screen.recounted = true;
            screen.carriedRemainder = quickCraftRemainder(screen.menu.getCarried(),
                    screen.quickCraftSlots, screen.quickCraftType);
        }

        @Override
        public void drawVanillaSlots() {
            StrataContainerScreen.this.drawVanillaSlots();
        }
    }
}
