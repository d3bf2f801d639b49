package com.valsalor.sgcraft.mod.client.settings;

import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.client.ClientPlatform;
import com.valsalor.sgcraft.mod.client.ScreenButton;
import com.valsalor.sgcraft.mod.client.StrataScreens;
import com.valsalor.sgcraft.mod.settings.SettingsCatalog;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/// SGCraft's options screen. Its first line is the client's own choice of Strata screens for the mod's menus, when
/// the toolkit is there. Below it, every server setting ([SettingsCatalog]) with its value in force where this
/// client runs the server, or else the value last asked for here, or its default: in a world, a click on a flag asks
/// the server to flip it, and a click on any other setting opens it for typing, sent with Enter or Apply
/// ([SettingsCatalog.Change]); the server answers in the chat. Settings marked `*` take effect from the next start.
/// Done, or Escape, goes back to the screen it came from.
public final class SettingsScreen extends Screen {

    private static final int ROW = 12;
    private static final int TOP = 40;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA0A0A0;
    private static final int EDITING = 0xFFFFFF80;

    private final @Nullable Screen parent;
    private final List<SettingsCatalog.Setting> settings = new ArrayList<>();
    private final List<ScreenButton> buttons = new ArrayList<>();
    /// What this screen last asked the server to set each setting to, by key.
    private final Map<String, String> asked = new HashMap<>();
    private int scroll;
    private SettingsCatalog.@Nullable Setting editing;
    private String typed = "";
    private Component message = Component.literal("");

    public SettingsScreen(final @Nullable Screen parent) {
        super(Component.literal("SGCraft Settings"));
        this.parent = parent;
        SettingsCatalog.all().forEach(this.settings::add);
    }

    @Override
    protected void init() {
        this.buttons.clear();
        final int bottom = this.height - 26;
        if (StrataScreens.available()) {
            this.buttons.add(ScreenButton.of(this.width / 2 - 100, 16, 200, () -> Component.literal("Strata screens: "
                    + (StrataScreens.preferred() ? "On" : "Off")), this::toggleStrata));
        }
        this.buttons.add(new ScreenButton(this.width / 2 - 154, bottom, 100, ScreenButton.HEIGHT,
                () -> Component.literal("Apply"), () -> this.editing != null && this.inWorld(), this::apply));
        this.buttons.add(ScreenButton.of(this.width / 2 + 54, bottom, 100, () -> Component.literal("Done"), this::onClose));
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float a) {
        graphics.fillGradient(0, 0, this.width, this.height, 0xC0101010, 0xD0101010);
        graphics.text(this.font, this.title, (this.width - this.font.width(this.title)) / 2, 4, TEXT, true);
        final int rows = this.rows();
        for (int i = 0; i < rows && this.scroll + i < this.settings.size(); i++) {
            final SettingsCatalog.Setting setting = this.settings.get(this.scroll + i);
            final int y = TOP + i * ROW;
            final boolean edited = setting == this.editing;
            graphics.text(this.font, setting.key() + (setting.restart() ? " *" : ""), 8, y, edited ? EDITING : TEXT, false);
            graphics.text(this.font, edited ? this.typed + "_" : this.value(setting), this.width / 2 + 40, y,
                          edited ? EDITING : DIM, false);
        }
        final String note = this.message.getString();
        graphics.text(this.font, !note.isEmpty() || this.inWorld() ? note : "Join a world to change the server's settings",
                      8, this.height - 40, DIM, false);
        for (final ScreenButton button : this.buttons) {
            button.extract(graphics, this.font, 0, 0, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (ScreenButton.press(this.buttons, event, 0, 0)) {
            return true;
        }
        final int row = (int) Math.floor((event.y() - TOP) / ROW);
        if (row < 0 || row >= this.rows() || this.scroll + row >= this.settings.size() || !this.inWorld()) {
            return false;
        }
        final SettingsCatalog.Setting setting = this.settings.get(this.scroll + row);
        if (setting.kind() == SettingsCatalog.Kind.FLAG) {
            this.editing = null;
            this.send(setting, Boolean.toString(!Boolean.parseBoolean(this.value(setting))));
        } else {
            this.editing = setting;
            this.typed = this.value(setting);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double scrollX, final double scrollY) {
        this.scroll = Math.max(0, Math.min(this.settings.size() - this.rows(), this.scroll - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        if (this.editing == null || Character.isISOControl(event.codepoint())) {
            return false;
        }
        this.typed += Character.toString(event.codepoint());
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (this.editing != null && event.key() == InputConstants.KEY_BACKSPACE) {
            this.typed = this.typed.isEmpty() ? "" : this.typed.substring(0, this.typed.length() - 1);
            return true;
        }
        if (this.editing != null && event.key() == InputConstants.KEY_RETURN) {
            this.apply();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }

    /// The setting's value in force where this client runs the server; otherwise the value last asked for here, or
    /// its default.
    private String value(final SettingsCatalog.Setting setting) {
        return SGServer.current().map(server -> setting.valueIn(server.config()))
                .orElseGet(() -> this.asked.getOrDefault(setting.key(), setting.defaultValue()));
    }

    private void apply() {
        final SettingsCatalog.Setting setting = this.editing;
        if (setting != null && this.inWorld()) {
            this.send(setting, this.typed);
            this.editing = null;
        }
    }

    private void send(final SettingsCatalog.Setting setting, final String value) {
        ClientPlatform.get().sendToServer(new SettingsCatalog.Change(setting.key(), value));
        this.asked.put(setting.key(), value);
        this.message = Component.literal("Asked the server to set " + setting.key() + " to " + value);
    }

    private void toggleStrata() {
        try {
            StrataScreens.setPreferred(!StrataScreens.preferred());
        } catch (final IOException e) {
            this.message = Component.literal("The client settings can't be written: " + e.getMessage());
        }
    }

    private boolean inWorld() {
        return this.minecraft != null && this.minecraft.player != null;
    }

    private int rows() {
        return Math.max(1, (this.height - TOP - 44) / ROW);
    }
}
