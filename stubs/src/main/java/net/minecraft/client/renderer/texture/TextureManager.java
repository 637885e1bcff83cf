/* Stand-in for Minecraft 1.7.10's TextureManager, not the real renderer: binding loads the image from
   assets/<domain>/<path> on the classpath; one that is missing or unreadable is reported. */
package net.minecraft.client.renderer.texture;

import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.util.ResourceLocation;

public class TextureManager {
    private String bound = "";

    public void func_110577_a(ResourceLocation location) {
        String path = "assets/" + location.func_110624_b() + "/" + location.func_110623_a();
        bound = location + " (missing texture)";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in != null && ImageIO.read(in) != null) bound = location.toString();
        } catch (Exception ignored) {
            // unreadable image: reported as missing
        }
    }

    /** The texture bound last, as drawn by the Tessellator. */
    public String boundTexture() { return bound; }
}
