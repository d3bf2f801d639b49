// Stand-in for Minecraft's CommandSource (not the real game): only the members the project calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's feedback goes. */
public interface CommandSource {

    void sendSystemMessage(Component message);
}
