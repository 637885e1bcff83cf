/* Stand-in for Minecraft 1.7.10's ResourceLocation, not the real one. */
package net.minecraft.util;

public class ResourceLocation {
    private final String domain;
    private final String path;

    public ResourceLocation(String domain, String path) {
        this.domain = domain;
        this.path = path;
    }

    /** getResourceDomain */
    public String func_110624_b() { return domain; }

    /** getResourcePath */
    public String func_110623_a() { return path; }

    @Override
    public String toString() { return domain + ":" + path; }
}
