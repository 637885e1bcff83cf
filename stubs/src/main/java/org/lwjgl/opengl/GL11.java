/* Stand-in for LWJGL's GL11, not a renderer: no GL context exists in the host, so state calls do nothing;
   what is drawn is recorded by the Tessellator stand-in. */
package org.lwjgl.opengl;

public final class GL11 {
    public static final int GL_BLEND = 0x0BE2;
    public static final int GL_LIGHTING = 0x0B50;

    private GL11() {}

    public static void glPushMatrix() {}

    public static void glPopMatrix() {}

    public static void glEnable(int cap) {}

    public static void glDisable(int cap) {}

    public static void glColor4f(float red, float green, float blue, float alpha) {}
}
