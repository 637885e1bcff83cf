/* Stand-in for Minecraft 1.7.10's PlayerCapabilities, not the real one. */
package net.minecraft.entity.player;

public class PlayerCapabilities {
    /** isFlying */
    public boolean field_75100_b;
    /** allowFlying */
    public boolean field_75101_c;
}
