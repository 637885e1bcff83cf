/* Stand-in for Minecraft 1.7.10's ICommandSender, not the real one. */
package net.minecraft.command;

import net.minecraft.util.ChatComponentText;

public interface ICommandSender {
    /** Sends a chat message to this sender. */
    void func_145747_a(ChatComponentText message);
}
