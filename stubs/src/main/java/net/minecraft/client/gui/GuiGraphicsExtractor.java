// Stand-in for Minecraft's GuiGraphicsExtractor (not the real game): only the members the project calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.cursor.CursorType;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * One frame of GUI drawing, drawn at once into an image the size of the window (opaque black at first), so it can be
 * saved as a PNG. Positions go through the {@link #pose()} matrix (which starts at the GUI scale) and are clipped to
 * the scissor stack. Fills, gradients and text are drawn for real; sprites, items and unknown textures are plain
 * rectangles in a colour made from their id; a {@link DynamicTexture} registered in the texture manager is drawn from
 * its pixels.
 */
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();
    private final List<PictureInPictureRenderState> pictures = new ArrayList<>();
    private CursorType cursor = CursorType.DEFAULT;
    private int strata;

    public GuiGraphicsExtractor(final Minecraft minecraft) {
        this.minecraft = minecraft;
        final Window window = minecraft.getWindow();
        this.image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_ARGB);
        this.graphics = this.image.createGraphics();
        this.graphics.setColor(Color.BLACK);
        this.graphics.fillRect(0, 0, window.getWidth(), window.getHeight());
        this.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        this.graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        this.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        this.pose.scale(window.getGuiScale());
    }

    public Matrix3x2fStack pose() {
        return this.pose;
    }

    // --- drawing -------------------------------------------------------------------------------------------------

    public void fill(final int x0, final int y0, final int x1, final int y1, final int argb) {
        if (argb >>> 24 == 0) {
            return;
        }
        final Graphics2D g = this.begin();
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    /** A vertical gradient from {@code top} at the top edge to {@code bottom} at the bottom edge. */
    public void fillGradient(final int x0, final int y0, final int x1, final int y1, final int top, final int bottom) {
        if (top >>> 24 == 0 && bottom >>> 24 == 0) {
            return;
        }
        final int upper = Math.min(y0, y1);
        final int lower = Math.max(y0, y1);
        final Graphics2D g = this.begin();
        g.setPaint(new GradientPaint(0, upper, new Color(top, true), 0, lower, new Color(bottom, true)));
        g.fillRect(Math.min(x0, x1), upper, Math.abs(x1 - x0), lower - upper);
    }

    /** A GUI sprite, drawn as a placeholder rectangle tinted by {@code color}. */
    public void blitSprite(final RenderPipeline pipeline, final Identifier sprite, final int x, final int y,
            final int width, final int height, final int color) {
        // The pipeline is ignored here, unlike the game, which draws with it.
        this.placeholder(sprite, x, y, width, height, color);
    }

    /**
     * The texels {@code (u, v)} to {@code (u + uWidth, v + vHeight)} of a {@code textureWidth x textureHeight}
     * texture, stretched over {@code width x height} and tinted by {@code color}.
     */
    public void blit(final RenderPipeline pipeline, final Identifier texture, final int x, final int y, final float u,
            final float v, final int width, final int height, final int uWidth, final int vHeight, final int textureWidth,
            final int textureHeight, final int color) {
        if (width <= 0 || height <= 0 || color >>> 24 == 0) {
            return;
        }
        final AbstractTexture found = this.minecraft.getTextureManager().getTexture(texture);
        if (!(found instanceof DynamicTexture dynamic) || uWidth <= 0 || vHeight <= 0) {
            this.placeholder(texture, x, y, width, height, color);
            return;
        }
        final NativeImage pixels = dynamic.getPixels();
        final BufferedImage region = new BufferedImage(uWidth, vHeight, BufferedImage.TYPE_INT_ARGB);
        for (int j = 0; j < vHeight; j++) {
            for (int i = 0; i < uWidth; i++) {
                final int px = Math.min(pixels.getWidth() - 1, Math.max(0, (int) ((u + i) * pixels.getWidth() / textureWidth)));
                final int py = Math.min(pixels.getHeight() - 1, Math.max(0, (int) ((v + j) * pixels.getHeight() / textureHeight)));
                region.setRGB(i, j, multiply(pixels.getPixel(px, py), color));
            }
        }
        this.begin().drawImage(region, x, y, width, height, null);
    }

    public void text(final Font font, final String text, final int x, final int y, final int color, final boolean shadow) {
        this.text(font, Font.runs(text, Style.EMPTY), x, y, color, shadow);
    }

    public void text(final Font font, final Component text, final int x, final int y, final int color, final boolean shadow) {
        this.text(font, Font.runs(text, Style.EMPTY), x, y, color, shadow);
    }

    private void text(final Font font, final List<Font.Run> runs, final int x, final int y, final int color,
            final boolean shadow) {
        if (color >>> 24 == 0 || runs.isEmpty()) {
            return;
        }
        final StringBuilder plain = new StringBuilder();
        runs.forEach(run -> plain.append(run.text()));
        this.texts.add(plain.toString());
        if (shadow) {
            this.runs(font, runs, x + 1, y + 1, color, true);
        }
        this.runs(font, runs, x, y, color, false);
    }

    private void runs(final Font font, final List<Font.Run> runs, final float x, final float y, final int color,
            final boolean shadow) {
        final Graphics2D g = this.begin();
        float left = x;
        for (final Font.Run run : runs) {
            int argb = run.style().getColor() == null ? color : color & 0xFF000000 | run.style().getColor().getValue();
            if (shadow) {
                argb = argb & 0xFF000000 | (argb & 0xFCFCFC) >> 2;
            }
            final float advance = font.advance(run);
            g.setColor(new Color(argb, true));
            final java.awt.Font awt = font.awt(run.style());
            if (awt != null) {
                g.setFont(awt);
                g.drawString(run.text(), left, y + font.baseline);
            } else {
                g.fill(new Rectangle2D.Float(left, y + 1, advance - 1, font.lineHeight - 2));
            }
            if (run.style().isUnderlined()) {
                g.fill(new Rectangle2D.Float(left, y + font.lineHeight - 1, advance, 1));
            }
            if (run.style().isStrikethrough()) {
                g.fill(new Rectangle2D.Float(left, y + font.lineHeight / 2f - 1, advance, 1));
            }
            left += advance;
        }
    }

    /** An item, drawn as a placeholder 12x12 square in the middle of its 16x16 place. */
    public void item(final ItemStack stack, final int x, final int y) {
        this.item(stack, x, y, 0);
    }

    public void item(final ItemStack stack, final int x, final int y, final int seed) {
        if (!stack.isEmpty()) {
            // The seed is ignored here; the game uses it when picking the item's model.
            this.placeholder(stack.itemId(), x + 2, y + 2, 12, 12, 0xFFFFFFFF);
        }
    }

    /** An item as a see-through preview. */
    public void fakeItem(final ItemStack stack, final int x, final int y, final int seed) {
        if (!stack.isEmpty()) {
            this.placeholder(stack.itemId(), x + 2, y + 2, 12, 12, 0x80FFFFFF);
        }
    }

    /** The damage bar and, unless it is 1, the count. */
    public void itemDecorations(final Font font, final ItemStack stack, final int x, final int y) {
        this.itemDecorations(font, stack, x, y, null);
    }

    /** The damage bar and the count text; {@code count} (null for the stack's count) is shown even on an empty stack. */
    public void itemDecorations(final Font font, final ItemStack stack, final int x, final int y, final String count) {
        if (stack.isEmpty() && count == null) {
            return;
        }
        if (!stack.isEmpty() && stack.isBarVisible()) {
            this.fill(x + 2, y + 13, x + 15, y + 15, 0xFF000000);
            this.fill(x + 2, y + 13, x + 2 + stack.getBarWidth(), y + 14, ARGB.opaque(stack.getBarColor()));
        }
        if (count != null || stack.getCount() != 1) {
            final String text = count == null ? String.valueOf(stack.getCount()) : count;
            this.text(font, text, x + 17 - font.width(text), y + 9, 0xFFFFFFFF, true);
        }
    }

    // --- clips, layers, cursor ------------------------------------------------------------------------------------

    /** Clips drawing to the rectangle (through the pose, within the clip before it) until {@link #disableScissor()}. */
    public void enableScissor(final int x0, final int y0, final int x1, final int y1) {
        final float ax = this.pose.m00 * x0 + this.pose.m10 * y0 + this.pose.m20;
        final float ay = this.pose.m01 * x0 + this.pose.m11 * y0 + this.pose.m21;
        final float bx = this.pose.m00 * x1 + this.pose.m10 * y1 + this.pose.m20;
        final float by = this.pose.m01 * x1 + this.pose.m11 * y1 + this.pose.m21;
        final int left = Math.round(Math.min(ax, bx));
        final int top = Math.round(Math.min(ay, by));
        Rectangle clip = new Rectangle(left, top, Math.round(Math.max(ax, bx)) - left, Math.round(Math.max(ay, by)) - top);
        if (!this.scissors.isEmpty()) {
            clip = clip.intersection(this.scissors.peek());
            if (clip.isEmpty()) {
                clip = new Rectangle(0, 0, 0, 0);
            }
        }
        this.scissors.push(clip);
    }

    public void disableScissor() {
        if (this.scissors.isEmpty()) {
            throw new IllegalStateException("No scissor to disable");
        }
        this.scissors.pop();
    }

    /** Starts a new layer; drawing is immediate, so what follows already lands above what came before. */
    public void nextStratum() {
        this.strata++;
    }

    public void requestCursor(final CursorType cursor) {
        this.cursor = cursor;
    }

    /** The innermost clip, in GUI units; null when none is set. */
    public ScreenRectangle peekScissorStack() {
        final Rectangle clip = this.scissors.peek();
        if (clip == null) {
            return null;
        }
        final int scale = this.minecraft.getWindow().getGuiScale();
        return new ScreenRectangle(clip.x / scale, clip.y / scale, clip.width / scale, clip.height / scale);
    }

    /** A picture its renderer draws; the frame keeps it (see {@link #pictures()}) and shows a placeholder there. */
    public void submitPictureInPictureRenderState(final PictureInPictureRenderState state) {
        this.pictures.add(state);
        this.placeholder(state.getClass(), state.x0(), state.y0(), state.x1() - state.x0(), state.y1() - state.y0(), 0xFFFFFFFF);
    }

    // --- reading the frame ----------------------------------------------------------------------------------------

    /** The pictures submitted this frame, in order. */
    public List<PictureInPictureRenderState> pictures() {
        return Collections.unmodifiableList(this.pictures);
    }

    public BufferedImage image() {
        return this.image;
    }

    /** The last cursor requested this frame ({@link CursorType#DEFAULT} when none was). */
    public CursorType cursor() {
        return this.cursor;
    }

    /** Every text drawn this frame, in order, without its styling. */
    public List<String> texts() {
        return Collections.unmodifiableList(this.texts);
    }

    /** How many times {@link #nextStratum()} ran. */
    public int strata() {
        return this.strata;
    }

    /** Writes the frame as a PNG. */
    public void save(final Path file) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        ImageIO.write(this.image, "png", file.toFile());
    }

    // --- helpers --------------------------------------------------------------------------------------------------

    /** The graphics, set to the pose and the innermost scissor. */
    private Graphics2D begin() {
        final Graphics2D g = this.graphics;
        g.setTransform(new AffineTransform());
        g.setClip(this.scissors.isEmpty() ? null : this.scissors.peek());
        g.setTransform(new AffineTransform(this.pose.m00, this.pose.m01, this.pose.m10, this.pose.m11, this.pose.m20, this.pose.m21));
        return g;
    }

    /** A rectangle with a darker edge, coloured from {@code key} and tinted. */
    private void placeholder(final Object key, final int x, final int y, final int width, final int height, final int tint) {
        final int base = multiply(0xFF000000 | 0x404040 + (key.hashCode() * 0x9E3779B1 & 0x7F7F7F), tint);
        this.fill(x, y, x + width, y + height, base & 0xFF000000 | (base & 0xFEFEFE) >> 1);
        if (width > 2 && height > 2) {
            this.fill(x + 1, y + 1, x + width - 1, y + height - 1, base);
        }
    }

    /** Two colours multiplied channel by channel, alpha included. */
    private static int multiply(final int a, final int b) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            result |= ((a >>> shift & 0xFF) * (b >>> shift & 0xFF) + 127) / 255 << shift;
        }
        return result;
    }
}
