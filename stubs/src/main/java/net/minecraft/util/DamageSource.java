/* Stand-in for Minecraft 1.7.10's DamageSource, not the real one: what dealt the damage, if anything. */
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class DamageSource {
    private final Entity attacker;

    public DamageSource(Entity attacker) { this.attacker = attacker; }

    /** The attacker, or null. */
    public Entity getEntity() { return attacker; }
}
