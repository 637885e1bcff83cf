/* Stand-in for Minecraft 1.7.10's ScaledResolution, not the real one: a fixed scaled screen size. */
package net.minecraft.client.gui;

public class ScaledResolution {
    private final int width;
    private final int height;

    /**
     * Takes the scaled size itself, unlike Minecraft, which divides the display size by the GUI
     * scale.
     */
    public ScaledResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int func_78326_a() { return width; }

    public int func_78328_b() { return height; }
}
