/* Stand-in for Forge 1.7.10's LivingHurtEvent, not the real one (Forge spells the amount 'ammount'). */
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.Entity;
import net.minecraft.util.DamageSource;

public class LivingHurtEvent {
    public final Entity entity;
    public final DamageSource source;
    public float ammount;

    public LivingHurtEvent(Entity entity, DamageSource source, float ammount) {
        this.entity = entity;
        this.source = source;
        this.ammount = ammount;
    }
}
