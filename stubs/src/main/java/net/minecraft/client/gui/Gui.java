/* Stand-in for Minecraft 1.7.10's Gui, not the real one. */
package net.minecraft.client.gui;

public class Gui {
    /** zLevel */
    protected float field_73735_i;
}
