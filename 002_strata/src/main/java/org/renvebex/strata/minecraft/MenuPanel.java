package org.renvebex.strata.minecraft;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.extension.CustomComponent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.visual.Visual;

/**
 * Draws a container menu's slots - their backgrounds, their occupants, and the hover effects -
 * with the theme's paints.
 */
public final class MenuPanel extends CustomComponent<MenuPanel> {

  /** The slot backdrop - the cell a slot lives in. */
  public static final String STYLE_SLOT = "slot.background";
  /** The hover glow painted behind the highlighted slot. */
  public static final String STYLE_HIGHLIGHT_BACK = "slot.highlight_back";
  /** The hover glow painted in front of the highlighted slot. */
  public static final String STYLE_HIGHLIGHT_FRONT = "slot.highlight_front";

  private static final Paint DEFAULT_SLOT =
      Paint.sprite(SpriteId.of("minecraft", "container/slot"));
  private static final Paint DEFAULT_HIGHLIGHT_BACK =
      Paint.sprite(SpriteId.of("minecraft", "container/slot_highlight_back"));
  private static final Paint DEFAULT_HIGHLIGHT_FRONT =
      Paint.sprite(SpriteId.of("minecraft", "container/slot_highlight_front"));

  /** The wash a slot takes while a drag is spreading a stack across it. */
  private static final int PREVIEW_COLOR = 0x80FFFFFF;

  private static final TextStyle LIMIT_STYLE =
      TextStyle.DEFAULT.withColor(0xFFFFFF55).withShadow(true);

  /**
   * What the panel needs from the screen hosting the menu.
   */
  interface Owner {

    /** The menu whose slots are drawn. */
    AbstractContainerMenu menu();

    /** The width the slots are laid out in, from the menu's origin. */
    int imageWidth();

    /** The height the slots are laid out in, from the menu's origin. */
    int imageHeight();

    SlotRendering slotRendering();

    /** The slot the cursor is over, or {@code null}. */
    Slot hoveredSlot();

    boolean isQuickCrafting();

    /** The slots a drag will spread its stack over. */
    Set<Slot> quickCraftSlots();

    int quickCraftType();

    /** Drops {@code slot} from an in-progress drag it cannot take part in. */
    void dropFromDrag(Slot slot);

    /** Draws the slots the vanilla way. */
    void drawVanillaSlots();
  }

  private final Owner owner;

  private Paint slotPaint;
  private Paint highlightBack;
  private Paint highlightFront;

  /** The bounds the rects below were laid out for, so a moved screen re-lays-out. */
  private Rect laidOutFor;
  /** The backdrop of each slot, indexed alongside {@code menu.slots}. */
  private Rect[] slotRects;
  /** Where each slot's item is drawn, indexed alongside {@code menu.slots}. */
  private Rect[] itemRects;
  /** The hover glow around each slot, indexed alongside {@code menu.slots}. */
  private Rect[] highlightRects;
  /** The stack each {@link #visuals} entry was built from. */
  private ItemStack[] shown;
  private Visual[] visuals;

  MenuPanel(ComponentFactory factory, Owner owner) {
    super(factory);
    this.owner = owner;
    slotPaint = DEFAULT_SLOT;
    highlightBack = DEFAULT_HIGHLIGHT_BACK;
    highlightFront = DEFAULT_HIGHLIGHT_FRONT;
  }

  public AbstractContainerMenu menu() {
    return owner.menu();
  }

  public SlotRendering slotRendering() {
    return owner.slotRendering();
  }

  @Override
  protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
    return new Size(owner.imageWidth(), owner.imageHeight());
  }

  @Override
  protected void onApplyTheme(Theme theme) {
    slotPaint = theme.paintOr(STYLE_SLOT, DEFAULT_SLOT);
    highlightBack = theme.paintOr(STYLE_HIGHLIGHT_BACK, DEFAULT_HIGHLIGHT_BACK);
    highlightFront = theme.paintOr(STYLE_HIGHLIGHT_FRONT, DEFAULT_HIGHLIGHT_FRONT);
  }

  @Override
  protected void paint(Painter painter, Rect bounds) {
    List<Slot> slots = owner.menu().slots;
    layOut(bounds, slots);

    // Every backdrop first, so no backdrop is painted over a neighbouring item.
    for (int i = 0; i < slots.size(); i++) {
      if (slots.get(i).isActive()) {
        drawPaint(painter, slotPaint, slotRects[i]);
      }
    }

    // In vanilla mode the screen draws the slots itself, hover glow and items included.
    if (owner.slotRendering() == SlotRendering.VANILLA) {
      owner.drawVanillaSlots();
      return;
    }

    var hovered = owner.hoveredSlot();
    // The index is range-checked because it indexes highlightRects, which is sized to the current
    // slot list.
    boolean highlight = hovered != null
        && hovered.isHighlightable()
        && hovered.index >= 0
        && hovered.index < slots.size();
    if (highlight) {
      // The back glow goes under every item and the front glow over them, so the hovered item sits
      // between the two.
      drawPaint(painter, highlightBack, highlightRects[hovered.index]);
    }
    for (int i = 0; i < slots.size(); i++) {
      Slot slot = slots.get(i);
      if (slot.isActive()) {
        drawSlot(painter, i, slot);
      }
    }
    if (highlight) {
      drawPaint(painter, highlightFront, highlightRects[hovered.index]);
    }
  }

  /** Lays the slots out once per bounds, rather than per frame. */
  private void layOut(Rect bounds, List<Slot> slots) {
    // On the first call laidOutFor is null, so equals fails and slotRects is never read while
    // still null. A changed slot count also forces a fresh layout, because the arrays are indexed
    // by slot.
    if (bounds.equals(laidOutFor) && slotRects.length == slots.size()) {
      return;
    }
    laidOutFor = bounds;
    int count = slots.size();
    slotRects = new Rect[count];
    itemRects = new Rect[count];
    highlightRects = new Rect[count];
    // The visual caches survive a move and are only rebuilt when the slot count changes.
    if (shown == null || shown.length != count) {
      shown = new ItemStack[count];
      visuals = new Visual[count];
    }
    for (int i = 0; i < count; i++) {
      float x = bounds.x() + slots.get(i).x;
      float y = bounds.y() + slots.get(i).y;
      // Example: bounds x 100 and slot x 8 give an item at 108, a backdrop at 107 and a glow at
      // 104.
      itemRects[i] = new Rect(x, y, 16, 16);
      // The backdrop is the 18-pixel cell around the 16-pixel item.
      slotRects[i] = new Rect(x - 1, y - 1, 18, 18);
      // The glow is 24 pixels across, centred on the item.
      highlightRects[i] = new Rect(x - 4, y - 4, 24, 24);
    }
  }

  /**
   * Draws one slot's occupant, substituting the held stack when a drag will spread it across the
   * slot.
   */
  private void drawSlot(Painter painter, int i, Slot slot) {
    AbstractContainerMenu menu = owner.menu();
    Set<Slot> dragged = owner.quickCraftSlots();
    ItemStack carried = menu.getCarried();
    // Seed for the item's visual, from the slot's position.
    int seed = slot.x + slot.y * owner.imageWidth();

    ItemStack stack = slot.getItem();
    boolean preview = false;
    int limit = -1;
    if (owner.isQuickCrafting() && dragged.contains(slot) && !carried.isEmpty()) {
      if (dragged.size() == 1) {
        return; // A drag over a single slot hides its item.
      }
      if (AbstractContainerMenu.canItemQuickReplace(slot, carried, true) && menu.canDragTo(slot)) {
        preview = true;
        // The preview is capped by both the item's own stack limit and the slot's limit for that
        // item.
        int max = Math.min(carried.getMaxStackSize(), slot.getMaxStackSize(carried));
        int existing = stack.isEmpty() ? 0 : stack.getCount();
        // The share the drag would place, plus what the slot already holds. Example: a share of 16
        // onto 60 existing gives 76, which is capped to 64 when max is 64.
        int count = AbstractContainerMenu.getQuickCraftPlaceCount(
            dragged.size(), owner.quickCraftType(), carried) + existing;
        if (count > max) {
          count = max;
          // A limit of -1 means no cap was hit. Otherwise it holds the capped count to print.
          limit = max;
        }
        stack = carried.copyWithCount(count);
      } else {
        // A slot that cannot take the carried stack is removed from the drag, and its own item is
        // drawn as usual.
        owner.dropFromDrag(slot);
      }
    }

    Rect rect = itemRects[i];
    if (stack.isEmpty()) {
      // An empty slot shows its own icon - a faint outline of what belongs there.
      Identifier icon = slot.getNoItemIcon();
      if (icon != null) {
        painter.sprite(SpriteId.of(icon.getNamespace(), icon.getPath()), rect, -1);
      }
      return;
    }
    if (!preview) {
      // The cached visual is reused until the slot's stack changes.
      painter.visual(visual(i, slot, stack, seed), rect, -1);
      return;
    }
    // While a drag spreads the carried stack, the slot is washed and shows what it would receive.
    painter.fill(rect, PREVIEW_COLOR);
    // The preview visual is built anew every frame and never cached, because it comes from the
    // carried stack.
    if (limit < 0) {
      painter.visual(
          new MinecraftVisuals.ItemVisual(stack, MinecraftVisuals.ItemDecorations.ALL, slot.isFake(), seed),
          rect,
          -1);
      return;
    }
    // A count capped at the slot's limit gets its own colour, drawn here instead of the item's.
    painter.visual(
        new MinecraftVisuals.ItemVisual(stack, new MinecraftVisuals.ItemDecorations(false, true),
            slot.isFake(), seed),
        rect,
        -1);
    // Right-aligned within the slot.
    TextSpan count = new TextSpan(String.valueOf(limit), LIMIT_STYLE);
    painter.text(
        count,
        rect.x() + 17 - environment().text().width(count),
        rect.y() + 9);
  }

  /** Returns the cached visual for a slot, rebuilt only when a different stack is placed there. */
  private Visual visual(int i, Slot slot, ItemStack stack, int seed) {
    // ItemStack.matches compares item, count and components, so a count change also rebuilds the
    // visual.
    if (shown[i] == null || !ItemStack.matches(shown[i], stack)) {
      // Copies, so that later in-place changes to the slot's stack are still noticed.
      shown[i] = stack.copy();
      // A second copy is taken so the visual and the comparison copy never share a stack.
      visuals[i] = new MinecraftVisuals.ItemVisual(stack.copy(), MinecraftVisuals.ItemDecorations.ALL,
          slot.isFake(), seed);
    }
    return visuals[i];
  }

  private static void drawPaint(Painter painter, Paint paint, Rect rect) {
    paint.paint(painter, rect);
  }
}
