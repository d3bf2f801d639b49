package com.valsalor.sgcraft.mod.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;

/// A line of text a screen's player types: characters go in up to its longest, Backspace takes the last back.
public final class TypedLine {

    private final int longest;
    private String text = "";

    public TypedLine(final int longest) {
        this.longest = longest;
    }

    public String text() {
        return this.text;
    }

    public void set(final String text) {
        this.text = text;
    }

    /// Adds the character where there is room; whether it went in.
    public boolean type(final char character) {
        if (this.text.length() < this.longest) {
            this.text += character;
            return true;
        }
        return false;
    }

    /// Takes the last character back for a Backspace; whether it did.
    public boolean erase(final KeyEvent event) {
        if (event.key() == InputConstants.KEY_BACKSPACE && !this.text.isEmpty()) {
            this.text = this.text.substring(0, this.text.length() - 1);
            return true;
        }
        return false;
    }
}
