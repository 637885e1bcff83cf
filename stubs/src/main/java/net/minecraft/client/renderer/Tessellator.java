/* Stand-in for Minecraft 1.7.10's Tessellator, not the real renderer: each quad drawn is recorded as
   the bound texture and the rectangle its vertices span. */
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class Tessellator {
    public static final Tessellator field_78398_a = new Tessellator();

    public final List<String> drawn = new ArrayList<String>();
    private final List<double[]> vertices = new ArrayList<double[]>();

    public void func_78382_b() { vertices.clear(); }

    /**
     * Only x and y are kept; z and the texture coordinates u, v are dropped, unlike the game,
     * which renders with them.
     */
    public void func_78374_a(double x, double y, double z, double u, double v) { vertices.add(new double[] { x, y }); }

    public int func_78381_a() {
        for (int i = 0; i + 3 < vertices.size(); i += 4) {
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (double[] v : vertices.subList(i, i + 4)) {
                minX = Math.min(minX, v[0]);
                minY = Math.min(minY, v[1]);
                maxX = Math.max(maxX, v[0]);
                maxY = Math.max(maxY, v[1]);
            }
            drawn.add(Minecraft.func_71410_x().func_110434_K().boundTexture() + " at " + (int) minX + "," + (int) minY
                    + " size " + (int) (maxX - minX) + "x" + (int) (maxY - minY));
        }
        int count = vertices.size();
        vertices.clear();
        return count;
    }
}
