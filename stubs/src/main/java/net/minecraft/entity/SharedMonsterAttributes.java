/* Stand-in for Minecraft 1.7.10's SharedMonsterAttributes, not the real one: attributes by name. */
package net.minecraft.entity;

public class SharedMonsterAttributes {
    /** movementSpeed */
    public static final String field_111263_d = "generic.movementSpeed";
}
