/* Stand-in for Minecraft 1.7.10's DamageSource, not the real one: its type and what dealt the damage, if anything. */
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class DamageSource {
    private final String damageType;
    private final Entity attacker;

    /**
     * Carries any attacker, unlike Minecraft, where only EntityDamageSource does.
     */
    public DamageSource(String damageType, Entity attacker) {
        this.damageType = damageType;
        this.attacker = attacker;
    }

    /** getDamageType: "player" for a player's hit; the world's own are "fall", "inFire", "lava" and the like. */
    public String func_76355_l() { return damageType; }

    /** The attacker, or null. */
    public Entity getEntity() { return attacker; }
}
