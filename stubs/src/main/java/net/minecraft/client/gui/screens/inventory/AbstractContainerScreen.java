// Stand-in for Minecraft's AbstractContainerScreen (not the real game): only the members the project calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.ItemSlotMouseAction;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A screen over a menu's slots, placed with their origin at ({@link #leftPos}, {@link #topPos}) (centred by
 * {@link #init()}). It draws the slots and their items, the hover wash, the title, the carried stack and the hovered
 * item's tooltip. Clicks work on the menu directly: with nothing carried, button 1 picks a stack up and button 3 half
 * of it; while carrying, a press starts a drag that spreads the stack over the slots dragged across (button 1 evenly,
 * 3 one each, any other a full stack each) and a release over one slot puts it all (button 1) or one (button 3) there.
 */
public abstract class AbstractContainerScreen<M extends AbstractContainerMenu> extends Screen {
    private static final int SLOT_HIGHLIGHT = 0x80FFFFFF;

    protected final M menu;
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;
    protected boolean isQuickCrafting;
    protected final Set<Slot> quickCraftSlots = new HashSet<>();
    private final List<ItemSlotMouseAction> itemSlotMouseActions = new ArrayList<>();
    private int quickCraftingButton;
    private int quickCraftingType;
    private int quickCraftingRemainder;

    /**
     * The inventory argument is ignored in this stub, unlike Minecraft, whose screen takes the
     * player inventory's display name from it as a second label.
     */
    protected AbstractContainerScreen(final M menu, final Inventory inventory, final Component title,
            final int imageWidth, final int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public M getMenu() {
        return this.menu;
    }

    @Override
    protected void init() {
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
    }

    protected void addItemSlotMouseAction(final ItemSlotMouseAction action) {
        this.itemSlotMouseActions.add(action);
    }

    @Override
    public void tick() {
        super.tick();
        this.containerTick();
    }

    protected void containerTick() {
    }

    // --- drawing -------------------------------------------------------------------------------------------------

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float a) {
        super.extractRenderState(graphics, mouseX, mouseY, a);
        final Slot previous = this.hoveredSlot;
        this.hoveredSlot = null;
        graphics.pose().pushMatrix();
        graphics.pose().translate(this.leftPos, this.topPos);
        for (final Slot slot : List.copyOf(this.menu.slots)) {
            if (!slot.isActive()) {
                continue;
            }
            this.extractSlot(graphics, slot);
            if (this.hoveredSlot == null && this.isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                this.hoveredSlot = slot;
                if (slot.isHighlightable()) {
                    graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, SLOT_HIGHLIGHT);
                }
            }
        }
        if (previous != null && previous != this.hoveredSlot && previous.hasItem()) {
            for (final ItemSlotMouseAction action : this.itemSlotMouseActions) {
                if (action.matches(previous)) {
                    action.onStopHovering(previous);
                }
            }
        }
        this.extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
        this.extractCarriedItem(graphics, mouseX, mouseY);
        this.extractTooltip(graphics, mouseX, mouseY);
    }

    /** A slot's item, or the stack a drag in progress would leave there. */
    private void extractSlot(final GuiGraphicsExtractor graphics, final Slot slot) {
        ItemStack stack = slot.getItem();
        String count = null;
        final ItemStack carried = this.menu.getCarried();
        if (this.isQuickCrafting && this.quickCraftSlots.contains(slot) && !carried.isEmpty()) {
            if (this.quickCraftSlots.size() == 1) {
                return;
            }
            if (AbstractContainerMenu.canItemQuickReplace(slot, carried, true) && this.menu.canDragTo(slot)) {
                final int max = Math.min(carried.getMaxStackSize(), slot.getMaxStackSize(carried));
                int placed = AbstractContainerMenu.getQuickCraftPlaceCount(this.quickCraftSlots.size(),
                        this.quickCraftingType, carried) + stack.getCount();
                if (placed > max) {
                    placed = max;
                    count = ChatFormatting.YELLOW.toString() + max;
                }
                stack = carried.copyWithCount(placed);
                graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, SLOT_HIGHLIGHT);
            } else {
                this.quickCraftSlots.remove(slot);
                this.recalculateQuickCraftRemaining();
            }
        }
        if (stack.isEmpty()) {
            final Identifier icon = slot.getNoItemIcon();
            if (icon != null) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, icon, slot.x, slot.y, 16, 16, 0xFFFFFFFF);
            }
            return;
        }
        graphics.item(stack, slot.x, slot.y, slot.x + slot.y * this.imageWidth);
        graphics.itemDecorations(this.font, stack, slot.x, slot.y, count);
    }

    /** The title at (8, 6) from the menu's origin. */
    protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        // Only the menu title is drawn in this stub, unlike Minecraft, which also draws the player
        // inventory's title at its own label position.
        graphics.text(this.font, this.title, 8, 6, 0xFF404040, false);
    }

    /** The carried stack centred on the pointer; during a spreading drag, what the drag leaves of it. */
    public void extractCarriedItem(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        ItemStack carried = this.menu.getCarried();
        if (carried.isEmpty()) {
            return;
        }
        String count = null;
        if (this.isQuickCrafting && this.quickCraftSlots.size() > 1) {
            carried = carried.copyWithCount(this.quickCraftingRemainder);
            if (carried.isEmpty()) {
                count = ChatFormatting.YELLOW + "0";
            }
        }
        graphics.nextStratum();
        graphics.item(carried, mouseX - 8, mouseY - 8);
        graphics.itemDecorations(this.font, carried, mouseX - 8, mouseY - 8, count);
    }

    /** The hovered slot's item tooltip, while nothing is carried. */
    protected void extractTooltip(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        if (!this.menu.getCarried().isEmpty() || this.hoveredSlot == null || !this.hoveredSlot.hasItem()) {
            return;
        }
        final List<Component> lines = getTooltipFromItem(this.minecraft, this.hoveredSlot.getItem());
        int width = 0;
        for (final Component line : lines) {
            width = Math.max(width, this.font.width(line));
        }
        final int x = mouseX + 12;
        final int y = mouseY - 12;
        graphics.nextStratum();
        graphics.fill(x - 3, y - 3, x + width + 3, y + lines.size() * (this.font.lineHeight + 1) + 2, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) {
            graphics.text(this.font, lines.get(i), x, y + i * (this.font.lineHeight + 1), 0xFFFFFFFF, true);
        }
    }

    // --- input ----------------------------------------------------------------------------------------------------

    /** Whether the point is over the {@code width x height} area at (x, y) from the menu's origin, or 1 pixel around it. */
    protected boolean isHovering(final int x, final int y, final int width, final int height, final double mouseX,
            final double mouseY) {
        final double px = mouseX - this.leftPos;
        final double py = mouseY - this.topPos;
        return px >= x - 1 && px < x + width + 1 && py >= y - 1 && py < y + height + 1;
    }

    private Slot findSlot(final double x, final double y) {
        for (final Slot slot : this.menu.slots) {
            if (slot.isActive() && this.isHovering(slot.x, slot.y, 16, 16, x, y)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * In this stub, clicks, drags and releases change the slots and carried stack on the client
     * menu directly, unlike Minecraft, which sends each click to the server through the game mode.
     * The doubleClick flag and the shift modifier are also ignored here, whereas Minecraft uses a
     * double click to gather matching items and shift-click to quick-move a stack.
     */
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        final Slot slot = this.findSlot(event.x(), event.y());
        if (slot == null || this.isQuickCrafting) {
            return slot != null;
        }
        final ItemStack carried = this.menu.getCarried();
        if (carried.isEmpty()) {
            final ItemStack stack = slot.getItem();
            if (!stack.isEmpty() && (event.button() == 1 || event.button() == 3)) {
                final int taken = event.button() == 1 ? stack.getCount() : (stack.getCount() + 1) / 2;
                this.menu.setCarried(stack.copyWithCount(taken));
                slot.set(stack.copyWithCount(stack.getCount() - taken));
            }
            return true;
        }
        this.isQuickCrafting = true;
        this.quickCraftingButton = event.button();
        // Any button other than 1 or 3 gets drag type 2 in this stub, which fills each slot with a
        // full stack without using up the carried one. Minecraft allows that kind of drag only
        // with the pick-item button and only for a player with infinite materials.
        this.quickCraftingType = event.button() == 1 ? 0 : event.button() == 3 ? 1 : 2;
        this.quickCraftSlots.clear();
        this.addQuickCraftSlot(slot);
        return true;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        if (!this.isQuickCrafting || event.button() != this.quickCraftingButton) {
            return false;
        }
        final Slot slot = this.findSlot(event.x(), event.y());
        final ItemStack carried = this.menu.getCarried();
        if (slot != null && (this.quickCraftingType == 2 || this.quickCraftSlots.size() < carried.getCount())) {
            this.addQuickCraftSlot(slot);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (!this.isQuickCrafting || event.button() != this.quickCraftingButton) {
            return false;
        }
        this.isQuickCrafting = false;
        final List<Slot> slots = new ArrayList<>(this.quickCraftSlots);
        this.quickCraftSlots.clear();
        if (slots.size() > 1) {
            this.spread(slots);
        } else {
            final Slot slot = slots.isEmpty() ? this.findSlot(event.x(), event.y()) : slots.get(0);
            if (slot != null) {
                this.place(slot, event.button());
            }
        }
        return true;
    }

    private void addQuickCraftSlot(final Slot slot) {
        final ItemStack carried = this.menu.getCarried();
        if (AbstractContainerMenu.canItemQuickReplace(slot, carried, true) && this.menu.canDragTo(slot)
                && this.quickCraftSlots.add(slot)) {
            this.recalculateQuickCraftRemaining();
        }
    }

    /** What is left of the carried stack once the drag has filled its slots. */
    private void recalculateQuickCraftRemaining() {
        final ItemStack carried = this.menu.getCarried();
        this.quickCraftingRemainder = carried.getCount();
        if (this.quickCraftingType == 2) {
            this.quickCraftingRemainder = carried.getMaxStackSize();
            return;
        }
        for (final Slot slot : this.quickCraftSlots) {
            final int had = slot.getItem().getCount();
            final int max = Math.min(carried.getMaxStackSize(), slot.getMaxStackSize(carried));
            final int now = Math.min(AbstractContainerMenu.getQuickCraftPlaceCount(this.quickCraftSlots.size(),
                    this.quickCraftingType, carried) + had, max);
            this.quickCraftingRemainder -= now - had;
        }
    }

    private void spread(final List<Slot> slots) {
        final ItemStack carried = this.menu.getCarried().copy();
        final int share = AbstractContainerMenu.getQuickCraftPlaceCount(slots.size(), this.quickCraftingType, carried);
        for (final Slot slot : slots) {
            final int had = slot.getItem().getCount();
            final int now = Math.min(share + had, Math.min(carried.getMaxStackSize(), slot.getMaxStackSize(carried)));
            slot.set(carried.copyWithCount(now));
            if (this.quickCraftingType != 2) {
                carried.shrink(now - had);
            }
        }
        this.menu.setCarried(carried);
    }

    /** Puts the carried stack (button 1) or one of it (button 3) in the slot, or swaps it with a different item. */
    private void place(final Slot slot, final int button) {
        final ItemStack carried = this.menu.getCarried();
        final ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried)) {
            final int room = slot.getMaxStackSize(carried) - inSlot.getCount();
            final int moved = Math.max(0, Math.min(button == 1 ? carried.getCount() : 1, room));
            slot.set(carried.copyWithCount(inSlot.getCount() + moved));
            this.menu.setCarried(carried.copyWithCount(carried.getCount() - moved));
        } else if (button == 1 && carried.getCount() <= slot.getMaxStackSize(carried)) {
            slot.set(carried);
            this.menu.setCarried(inSlot);
        }
    }
}
