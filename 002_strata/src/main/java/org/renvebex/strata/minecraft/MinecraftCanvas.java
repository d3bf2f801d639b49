package org.renvebex.strata.minecraft;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;

import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.visual.PixelBuffer;
import org.renvebex.strata.api.visual.Visual;
import org.renvebex.strata.spi.Canvas;

/// A [Canvas] that draws into a vanilla [GuiGraphicsExtractor] for the duration of a frame. It speaks in logical [Rect]s and
/// [TextSpan]s; positions are floored to integers only at the pixel edge, each edge independently, so adjacent rectangles sharing an
/// edge never leave gaps or overlap.
///
/// A surface begins the canvas with [#begin(GuiGraphicsExtractor, float)] and may release its pixel textures with
/// [#releaseTextures()].
///
/// Sprite identifiers are cached here, so drawing a sprite already seen allocates nothing.
public final class MinecraftCanvas implements Canvas {

    /// The owning renderer's metrics. Measures and wraps text exactly as [#text(TextSpan, float, float)] draws it, so a component
    /// laid out with it will not overflow at draw time.
    private final MinecraftTextMetrics textMetrics;
    /// Resolves an avatar's profile to a skin. Defaults to the vanilla skin cache; a test injects a fixed skin instead.
    private final Function<ResolvableProfile, PlayerSkin> skins;
    /// The host textures a [PixelBuffer] is uploaded under.
    private final PixelTextures pixelTextures;
    /// Caches [SpriteId] -> host sprite [Identifier], so steady-state lookup allocates nothing.
    private final Map<SpriteId, Identifier> identifiers = new HashMap<>();

    /// The GUI pass the current frame draws into; set by [#begin(GuiGraphicsExtractor, float)].
    private GuiGraphicsExtractor graphics;
    /// Physical pixels per logical unit for the current frame. Maps positions to device pixels; <= 1 is logical pass through.
    private float pixelsPerUnit = 1F;

    /// The opacity accumulated from enclosing opacity pushes; multiplies every drawn color's alpha.
    private float opacity = 1F;
    /// The opacity saved by each enclosing push, restored verbatim on the matching pop.
    private float[] opacities = new float[8];
    /// Depth of the opacity stack; also the next free slot in [#opacities].
    private int opacityDepth;

    /// Creates a canvas that resolves player skins through the vanilla skin cache and draws text from `font`.
    ///
    /// @param font the font used to draw text; typically the host's default font
    public MinecraftCanvas(Font font) {
        // The default skin source resolves lazily on each apply, so constructing a canvas does not
        // itself touch the client instance.
        this(font, profile -> Minecraft.getInstance().playerSkinRenderCache().getOrDefault(profile).playerSkin(), PixelTextures.Textures.GAME);
    }

    /**
     * Package-private so a test can inject a fixed skin resolver and a texture backend; the public
     * constructor always uses the game's textures.
     */
    MinecraftCanvas(Font font, Function<ResolvableProfile, PlayerSkin> skins, PixelTextures.Textures textures) {
        this.textMetrics = new MinecraftTextMetrics(font);
        this.skins = skins;
        this.pixelTextures = new PixelTextures(textures);
    }

    /// Begins a frame over the host pass GUI drawing currently writes to, assuming 1 physical pixel per logical unit. To draw at native
    /// resolution under a scale above 1, call [#begin(GuiGraphicsExtractor, float)] instead.
    ///
    /// @param graphics the host pass to draw into for the duration of this frame
    public void begin(GuiGraphicsExtractor graphics) {
        begin(graphics, 1F);
    }

    /// Begins a frame over `graphics`, the host pass GUI drawing currently writes to, mapping positions to device pixels by
    /// `pixelsPerUnit`. Opacity resets to fully opaque and the pixel-texture pool advances a frame.
    ///
    /// @param graphics     the host pass to draw into for the duration of this frame
    /// @param pixelsPerUnit physical pixels per logical unit; must be finite and positive
    /// @throws IllegalArgumentException if `pixelsPerUnit` is not finite and greater than zero
    public void begin(GuiGraphicsExtractor graphics, float pixelsPerUnit) {
        // Written as a negated comparison so NaN fails too: NaN > 0 is false, so NaN, zero,
        // negatives and both infinities are all rejected.
        if (!(pixelsPerUnit > 0) || Float.isInfinite(pixelsPerUnit)) {
            throw new IllegalArgumentException("Pixels per unit must be finite and greater than 0: " + pixelsPerUnit);
        }
        this.graphics = graphics;
        this.pixelsPerUnit = pixelsPerUnit;
        // Opacity and its stack reset every frame, so a push left unmatched by a previous frame
        // cannot dim the next one.
        this.opacity = 1F;
        this.opacityDepth = 0;
        // The pool advances only here, so textures uploaded during a frame stay valid until the
        // next begin.
        this.pixelTextures.nextFrame();
    }

    /// Releases the host textures [PixelBuffer]s were uploaded as.
    public void releaseTextures() {
        this.pixelTextures.close();
    }

    /// Returns the metrics measuring and wrapping text exactly as this canvas draws it; a layout built through the metrics will not
    /// overflow at draw time.
    ///
    /// @return this canvas's text metrics
    public MinecraftTextMetrics textMetrics() {
        return this.textMetrics;
    }

    // --- primitives ----------------------------------------------------------------------------------------------------------------

    /// Fills `rect` with the solid `argb`.
    ///
    /// @param rect the rectangle to fill
    /// @param argb the fill color
    @Override
    public void fill(Rect rect, int argb) {
        var color = this.faded(argb);
        // A color whose alpha fades to zero draws nothing, which also skips the pose push and pop
        // on the fine path.
        if ((color >>> 24) == 0) {
            return;
        }
        // Only sub-unit rects under a scale above 1 take the device-space path; everything else
        // floors each logical edge to whole units.
        if (this.isFine(rect)) {
            this.fillFine(rect, color, color);
            return;
        }
        this.graphics.fill(MinecraftCanvas.left(rect), MinecraftCanvas.top(rect), MinecraftCanvas.right(rect), MinecraftCanvas.bottom(rect), color);
    }

    /// Fills `rect` with a vertical gradient.
    ///
    /// @param rect   the rectangle to fill
    /// @param topArgb one color at the top edge
    /// @param bottomArgb the other color at the bottom edge
    @Override
    public void fillGradient(Rect rect, int topArgb, int bottomArgb) {
        var top = this.faded(topArgb);
        var bottom = this.faded(bottomArgb);
        // Unlike fill, a gradient is not skipped when invisible, since one end may still be
        // visible while the other is transparent.
        if (this.isFine(rect)) {
            this.fillFine(rect, top, bottom);
            return;
        }
        this.graphics.fillGradient(MinecraftCanvas.left(rect), MinecraftCanvas.top(rect), MinecraftCanvas.right(rect), MinecraftCanvas.bottom(rect), top, bottom);
    }

    /// Returns true when `rect` is drawn as a device-space fill: there is real resolution to gain (pixelsPerUnit > 1) and the rect is
    /// finer than one logical unit on an axis, so it would band on the integer path.
    private boolean isFine(Rect rect) {
        // At pixelsPerUnit 2 a rect 0.5 units high is one device pixel high; flooring it on the
        // integer path would make it 0 or 1 unit and band.
        return this.pixelsPerUnit > 1F && (rect.width() < 1F || rect.height() < 1F);
    }

    /// Draws `rect` as a solid or vertical gradient fill snapped to whole device pixels: the device-edge floors become the draw
    /// coordinates and a matrix scale of `1 / pixelsPerUnit` maps them back to logical space. Each edge is converted independently, so
    /// adjacent fine fills share edges.
    private void fillFine(Rect rect, int topArgb, int bottomArgb) {
        var scale = this.pixelsPerUnit;
        // A small bias (1/1024 px) keeps a device edge that lands just below a whole pixel from flooring one pixel short; the
        // `right > left` guard keeps a numerically empty fill empty.
        var left = (int) Math.floor(rect.x() * scale + 0.0009765625F);
        var top = (int) Math.floor(rect.y() * scale + 0.0009765625F);
        var right = (int) Math.floor(rect.right() * scale + 0.0009765625F);
        var bottom = (int) Math.floor(rect.bottom() * scale + 0.0009765625F);
        if (right <= left || bottom <= top) {
            return;
        }
        // Pushed and popped in try/finally so a failing draw cannot leave the host pose scaled for
        // later primitives.
        this.graphics.pose().pushMatrix();
        try {
            this.graphics.pose().scale(1F / scale);
            if (topArgb == bottomArgb) {
                this.graphics.fill(left, top, right, bottom, topArgb);
            } else {
                this.graphics.fillGradient(left, top, right, bottom, topArgb, bottomArgb);
            }
        } finally {
            this.graphics.pose().popMatrix();
        }
    }

    /// Draws the host sprite `sprite` into `rect`, multiplied by `tint`.
    ///
    /// @param sprite the sprite to draw
    /// @param rect   the rectangle to draw into
    /// @param tint   the color to multiply by
    @Override
    public void sprite(SpriteId sprite, Rect rect, int tint) {
        // Width and height come from the floored edges, not floor(width), so a sprite abuts its
        // neighbors exactly like a fill does.
        this.graphics.blitSprite(RenderPipelines.GUI_TEXTURED, this.identifier(sprite), MinecraftCanvas.left(rect), MinecraftCanvas.top(rect), MinecraftCanvas.right(rect) - MinecraftCanvas.left(rect), MinecraftCanvas.bottom(rect) - MinecraftCanvas.top(rect), this.faded(tint));
    }

    /// Draws a nine-slice of `sprite` into `rect`. The host sprite carries its own border metadata, so `border` is not consulted.
    ///
    /// @param sprite the sprite to slice
    /// @param rect   the rectangle to stretch it across
    /// @param border the four border widths, in the sprite's texels (unused)
    /// @param tint   the color to multiply by
    @Override
    public void nineSlice(SpriteId sprite, Rect rect, Insets border, int tint) {
        this.sprite(sprite, rect, tint);
    }

    /// Draws `span` with its (`x`, `y`) as the top-left of its logical box. The span's style scale grows the glyphs about that corner;
    /// a scale of 1 draws with no extra transform.
    ///
    /// @param span the resolved, styled span to draw
    /// @param x    the left edge of its box, in logical units
    /// @param y    the top edge of its box, in logical units
    @Override
    public void text(TextSpan span, float x, float y) {
        var color = this.faded(span.style().color());
        if ((color >>> 24) == 0 || span.text().isEmpty()) {
            return;
        }
        var scale = MinecraftTextMetrics.scale(span.style());
        // Exact comparison is intended: only a scale of exactly 1 skips the extra transform, and
        // any other value takes the pushed path.
        if (scale == 1F) {
            // Text positions round rather than floor, unlike the rect edges, so a glyph box lands
            // on the nearest whole unit.
            this.graphics.text(this.textMetrics.font(), this.textMetrics.component(span), Math.round(x), Math.round(y), color, span.style().shadow());
            return;
        }
        // Anchor at the rounded (x, y) and scale about it, so the glyphs grow from the box's top-left corner.
        this.pushTranslation(Math.round(x), Math.round(y));
        try {
            this.pushScale(scale);
            try {
                this.graphics.text(this.textMetrics.font(), this.textMetrics.component(span), 0, 0, color, span.style().shadow());
            } finally {
                this.popTransform();
            }
        } finally {
            this.popTransform();
        }
    }

    // --- clip and transform --------------------------------------------------------------------------------------------------------

    /// Starts clipping drawing to `rect`.
    ///
    /// @param rect the rectangle drawing is clipped to
    @Override
    public void pushClip(Rect rect) {
        // Clip edges floor the same way fills do, so a clip matching a filled rect covers exactly
        // the pixels it painted.
        this.graphics.enableScissor(MinecraftCanvas.left(rect), MinecraftCanvas.top(rect), MinecraftCanvas.right(rect), MinecraftCanvas.bottom(rect));
    }

    /// Ends the most-recent clip.
    @Override
    public void popClip() {
        this.graphics.disableScissor();
    }

    /// Translates subsequent drawing by (`dx`, `dy`) logical units.
    @Override
    public void pushTranslation(float dx, float dy) {
        // Each push opens a new pose matrix that must be closed by exactly one popTransform;
        // translation and scale share this one stack.
        this.graphics.pose().pushMatrix();
        this.graphics.pose().translate(dx, dy);
    }

    /// Scales subsequent drawing uniformly about the current origin.
    ///
    /// @param scale the uniform scale factor to apply to following draws
    @Override
    public void pushScale(float scale) {
        this.graphics.pose().pushMatrix();
        this.graphics.pose().scale(scale);
    }

    /// Ends the most-recent translation or scale, restoring the enclosing transform.
    @Override
    public void popTransform() {
        this.graphics.pose().popMatrix();
    }

    /// Multiplies `opacity` onto the current alpha. The factor is expected in `[0, 1]`; it is not clamped here.
    ///
    /// @param opacity the factor to apply to following draws, in `[0, 1]`
    @Override
    public void pushOpacity(float opacity) {
        if (this.opacityDepth == this.opacities.length) {
            // The saved-opacity array doubles when full, so nesting depth is unbounded and a push
            // never fails: 8, 16, 32 and so on.
            this.opacities = Arrays.copyOf(this.opacities, this.opacities.length * 2);
        }
        this.opacities[this.opacityDepth++] = this.opacity;
        // Factors compound: pushing 0.5 inside another 0.5 gives 0.25 until the inner pop restores
        // 0.5.
        this.opacity *= opacity;
    }

    /// Restores the opacity in effect before the most-recent opacity push.
    @Override
    public void popOpacity() {
        // A pop with no matching push is ignored rather than underflowing the stack.
        if (this.opacityDepth > 0) {
            this.opacity = this.opacities[--this.opacityDepth];
        }
    }

    /// Scales the alpha of `argb` by the current opacity, leaving the color channels untouched.
    private int faded(int argb) {
        // Any opacity of 1 or more returns the color unchanged, so values above 1 never raise
        // alpha.
        if (this.opacity >= 1F) {
            return argb;
        }
        // Alpha 0xFF at opacity 0.5 gives round(127.5) = 128, so the result becomes 0x80 while the
        // RGB bits stay as they were.
        var alpha = Math.round((argb >>> 24) * this.opacity);
        return alpha << 24 | argb & 0xFFFFFF;
    }

    // --- visuals and layers --------------------------------------------------------------------------------------------------------

    /// Draws a loose [Visual] into `rect`, multiplied by `tint`. Each [Visual] variant maps to its host counterpart:
    ///
    /// - [MinecraftVisuals.ItemVisual] draws the item or a translucent "fake item" preview, scaled to the rect, with the requested
    ///   decorations.
    /// - [MinecraftVisuals.ProfileFaceVisual] and [MinecraftVisuals.SkinFaceVisual] sample the head face from a player skin,
    ///   optionally with the hat overlay, stretched to the rect.
    ///
    /// An unrecognized variant fills the rect with [#MISSING_VISUAL_COLOR].
    ///
    /// @param visual the loose visual to draw
    /// @param rect   the rectangle to draw into
    /// @param tint   the color to multiply by
    @Override
    public void visual(Visual visual, Rect rect, int tint) {
        switch (visual) {
            case MinecraftVisuals.ItemVisual(var stack, var decorations, var fake, var seed) ->
                    this.item(stack, decorations, fake, seed, rect, this.faded(tint));
            case MinecraftVisuals.ProfileFaceVisual(var profile, var hat) ->
                    this.playerFace(this.skins.apply(profile), hat, rect, this.faded(tint));
            case MinecraftVisuals.SkinFaceVisual(var skin, var hat) ->
                    this.playerFace(skin, hat, rect, this.faded(tint));
            // The missing-visual fill passes through fill, so it is still faded by the current
            // opacity.
            default -> this.fill(rect, MinecraftCanvas.MISSING_VISUAL_COLOR);
        }
    }

    /// The solid opaque magenta a [MinecraftCanvas] fills a [Visual] it cannot resolve with, so an unresolvable visual is loud rather
    /// than invisible.
    public static final int MISSING_VISUAL_COLOR = 0xFFFF00FF;

    /// Draws `buffer` into `rect`, stretched to the rect and multiplied by `tint`; an empty rect or an invisible tint draws nothing.
    /// Content size and rect size may differ.
    ///
    /// @param buffer the pixel frame to draw
    /// @param rect   the rectangle to draw into
    /// @param tint   the color to multiply by
    @Override
    public void pixels(PixelBuffer buffer, Rect rect, int tint) {
        var color = this.faded(tint);
        var x = MinecraftCanvas.left(rect);
        var y = MinecraftCanvas.top(rect);
        var width = MinecraftCanvas.right(rect) - x;
        var height = MinecraftCanvas.bottom(rect) - y;
        if ((color >>> 24) == 0 || width <= 0 || height <= 0) {
            return;
        }
        var texture = this.pixelTextures.texture(buffer);
        // UV region 0,0,w,h of a texture-sized w x h texture draws the whole buffer, scaled to the rect. The tint rides the blit's
        // multiply color.
        this.graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0F, 0F, width, height, buffer.width(), buffer.height(), buffer.width(), buffer.height(), color);
    }

    /// Draws `stack`: the item or a translucent "fake item" preview, scaled to `rect` from the item's authoring size on each axis.
    /// Decorations draw in the item's native coordinates and scale with it.
    private void item(ItemStack stack, MinecraftVisuals.ItemDecorations decorations, boolean fake, int seed, Rect rect, int tint) {
        // The item origin rounds while its scale uses the unrounded size, so the item is shifted
        // but not resized by the rounding.
        if ((tint >>> 24) == 0 || stack.isEmpty() || rect.width() <= 0F || rect.height() <= 0F) {
            return;
        }
        this.graphics.pose().pushMatrix();
        try {
            this.graphics.pose().translate(Math.round(rect.x()), Math.round(rect.y()));
            // Scaling by rect size over ITEM_SIZE per axis lets decorations drawn at fixed item
            // coordinates stretch with the item.
            this.graphics.pose().scale(rect.width() / MinecraftVisuals.ITEM_SIZE.width(), rect.height() / MinecraftVisuals.ITEM_SIZE.height());
            if (fake) {
                this.graphics.fakeItem(stack, 0, 0, seed);
            } else {
                this.graphics.item(stack, 0, 0, seed);
            }
            this.itemDecorations(stack, decorations);
        } finally {
            this.graphics.pose().popMatrix();
        }
    }

    /// Samples a player skin's head face straight from the 64x64 skin texture: the base face is the 8x8 block at (8, 8), the hat
    /// overlay the 8x8 block at (40, 8). No entity pose stack is involved, so the face is pure 2D blitting.
    private void playerFace(PlayerSkin skin, boolean hat, Rect rect, int tint) {
        var x = MinecraftCanvas.left(rect);
        var y = MinecraftCanvas.top(rect);
        var width = MinecraftCanvas.right(rect) - x;
        var height = MinecraftCanvas.bottom(rect) - y;
        if ((tint >>> 24) == 0 || width <= 0 || height <= 0) {
            return;
        }
        var texture = skin.body().texturePath();
        // Region 8x8 from a 64x64 texture: the face at (8, 8) is stretched to the rect; the hat at
        // (40, 8) is drawn over it at the same place.
        this.graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 8F, 8F, width, height, 8, 8, 64, 64, tint);
        if (hat) {
            this.graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 40F, 8F, width, height, 8, 8, 64, 64, tint);
        }
    }

    /// Draws item decorations (stack count, damage bar) for `stack`, honoring the decoration flags.
    ///
    /// @param stack       the item whose decorations to draw
    /// @param decorations which decorations to draw
    private void itemDecorations(ItemStack stack, MinecraftVisuals.ItemDecorations decorations) {
        // Only when both decorations are wanted does the host's own decoration routine run;
        // otherwise each part is drawn separately below.
        if (decorations.count() && decorations.damageBar()) {
            this.graphics.itemDecorations(this.textMetrics.font(), stack, 0, 0);
        } else {
            if (decorations.damageBar() && stack.isBarVisible()) {
                // The bar sits in item coordinates 2..15 by 13..15, a black backing two units high
                // with the colored bar one unit high on top.
                this.graphics.fill(2, 13, 15, 15, 0xFF000000);
                this.graphics.fill(2, 13, 2 + stack.getBarWidth(), 14, ARGB.opaque(stack.getBarColor()));
            }
            if (decorations.count() && stack.getCount() != 1) {
                var amount = String.valueOf(stack.getCount());
                // Right-aligned so the count's last glyph ends at x 17 whatever its digit count; a
                // count of exactly 1 is never shown.
                this.graphics.text(this.textMetrics.font(), amount, 17 - this.textMetrics.font().width(amount), 9, 0xFFFFFFFF, true);
            }
        }
    }

    /// Flushes drawing into a higher layer, so the next drawn primitive composites above what has been drawn since the last call.
    @Override
    public void nextLayer() {
        this.graphics.nextStratum();
    }

    /// Requests `cursor` from the host.
    ///
    /// @param cursor the shape to show
    @Override
    public void requestCursor(CursorKind cursor) {
        this.graphics.requestCursor(MinecraftCanvas.cursorType(cursor));
    }

    /// Returns whether `cursor` resolves to a distinct host shape on this platform. The diagonals and the wait/progress shapes may be
    /// missing when the platform provides no standard cursor for them.
    ///
    /// @param cursor the shape to probe
    /// @return true if `cursor` is drawn as a distinct shape; false when it falls back to another shape
    @Override
    public boolean showsCursor(CursorKind cursor) {
        return switch (cursor) {
            case ARROW, TEXT, HAND, CROSSHAIR, RESIZE_HORIZONTAL, RESIZE_VERTICAL, RESIZE_ALL, NOT_ALLOWED -> true;
            // These four are distinct only when the platform created a real cursor for them;
            // otherwise the kind falls back.
            case RESIZE_DIAGONAL_UP, RESIZE_DIAGONAL_DOWN, WAIT, PROGRESS -> SystemCursors.of(cursor) != null;
            default -> false;
        };
    }

    /// Resolves `sprite` to a cached host sprite [Identifier], so a hot draw on a sprite already seen allocates nothing.
    ///
    /// @param sprite the engine sprite handle
    /// @return its host sprite identifier
    private Identifier identifier(SpriteId sprite) {
        return this.identifiers.computeIfAbsent(sprite, id -> Identifier.fromNamespaceAndPath(id.namespace(), id.path()));
    }

    /// Maps a [CursorKind] to the host's [CursorType]. The platform cursors, which may not be provided at all, route through
    /// [SystemCursors] and resolve the kind's fallback when the platform gives no shape.
    static CursorType cursorType(CursorKind cursor) {
        return switch (cursor) {
            case ARROW -> CursorTypes.ARROW;
            case TEXT -> CursorTypes.IBEAM;
            case HAND -> CursorTypes.POINTING_HAND;
            case CROSSHAIR -> CursorTypes.CROSSHAIR;
            case RESIZE_HORIZONTAL -> CursorTypes.RESIZE_EW;
            case RESIZE_VERTICAL -> CursorTypes.RESIZE_NS;
            case RESIZE_ALL -> CursorTypes.RESIZE_ALL;
            case NOT_ALLOWED -> CursorTypes.NOT_ALLOWED;
            case RESIZE_DIAGONAL_UP, RESIZE_DIAGONAL_DOWN, WAIT, PROGRESS -> {
                var shape = SystemCursors.of(cursor);
                // Recursion follows fallback until a kind with a fixed host cursor is reached, so
                // fallback chains must not loop.
                yield shape != null ? shape : MinecraftCanvas.cursorType(cursor.fallback());
            }
            default -> MinecraftCanvas.cursorType(cursor.fallback());
        };
    }

    /// Lazy handles to the platform cursor shapes. A shape the platform cannot provide resolves to the default cursor, which collapses
    /// to null and forces the caller's fallback.
    private static final class SystemCursors {

        /**
         * Static fields are created on first use of SystemCursors, so no platform cursor is made
         * until a diagonal, wait or progress cursor is asked for.
         */
        private static final CursorType RESIZE_NWSE = SystemCursors.make(5, "resize_nwse");
        private static final CursorType RESIZE_NESW = SystemCursors.make(6, "resize_nesw");
        private static final CursorType WAIT = SystemCursors.make(2, "wait");
        private static final CursorType PROGRESS = SystemCursors.make(4, "progress");

        /// Returns the real platform cursor for `cursor`, or null when the host has no distinct shape for it here.
        static CursorType of(CursorKind cursor) {
            return switch (cursor) {
                case RESIZE_DIAGONAL_DOWN -> SystemCursors.RESIZE_NWSE;
                case RESIZE_DIAGONAL_UP -> SystemCursors.RESIZE_NESW;
                case WAIT -> SystemCursors.WAIT;
                case PROGRESS -> SystemCursors.PROGRESS;
                default -> null;
            };
        }

        private static CursorType make(int shape, String name) {
            var made = CursorType.createStandardCursor(shape, name, CursorType.DEFAULT);
            // The host returns DEFAULT when it cannot create the shape; mapping that to null is
            // what sends callers to the fallback.
            return made == CursorType.DEFAULT ? null : made;
        }
    }

    // --- rounding ------------------------------------------------------------------------------------------------------------------

    private static int left(Rect rect) {
        // Each edge floors on its own, so a rect ending at 10.5 and its neighbor starting at 10.5
        // both use column 10 and meet without a gap.
        return (int) Math.floor(rect.x());
    }

    private static int top(Rect rect) {
        return (int) Math.floor(rect.y());
    }

    private static int right(Rect rect) {
        return (int) Math.floor(rect.right());
    }

    private static int bottom(Rect rect) {
        return (int) Math.floor(rect.bottom());
    }
}
