/* Stand-in for Minecraft 1.7.10's EnumChatFormatting, not the real one: the colour codes the mod uses. */
package net.minecraft.util;

public enum EnumChatFormatting {
    GOLD('6'), RESET('r'), AQUA('b'), YELLOW('e'), GREEN('a'), RED('c'), GRAY('7');

    private final char code;

    EnumChatFormatting(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }
}
