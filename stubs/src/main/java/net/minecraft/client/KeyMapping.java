// Stand-in for Minecraft's KeyMapping (not the real game): only the members the project calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A named action bound to a key. The game tells every mapping bound to a key when it goes down or up
 * ({@link #set}); a mapping counts its presses until they are consumed.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private boolean down;
    private int clicks;

    public KeyMapping(final String name, final int key, final Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** The key went down or up: each mapping bound to it follows, and counts a press when it goes down. */
    public static void set(final int key, final boolean down) {
        synchronized (ALL) {
            for (final KeyMapping mapping : ALL) {
                if (mapping.key == key) {
                    if (down && !mapping.down) {
                        mapping.clicks++;
                    }
                    mapping.down = down;
                }
            }
        }
    }

    public String getName() {
        return this.name;
    }

    /** The bound key as the game names it: a letter key by its letter, any other by its number. */
    public Component getTranslatedKeyMessage() {
        // The game names keys by their localized names, such as Space; here only letters get a
        // name.
        return Component.literal(this.key >= InputConstants.KEY_A && this.key < InputConstants.KEY_A + 26
                ? String.valueOf((char) ('A' + this.key - InputConstants.KEY_A)) : "Key " + this.key);
    }

    public Category getCategory() {
        return this.category;
    }

    public boolean isDown() {
        return this.down;
    }

    /** Takes one press, if there is one not yet taken. */
    public boolean consumeClick() {
        if (this.clicks == 0) {
            return false;
        }
        this.clicks--;
        return true;
    }

    /** A heading of the controls screen. */
    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
    }
}
