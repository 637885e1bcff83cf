/* Stand-in for Minecraft 1.7.10's EntityThrowable, not the real game: only its thrower. */
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public abstract class EntityThrowable extends Entity {
    private final Entity thrower;

    protected EntityThrowable(World world, Entity thrower) {
        super(world, java.util.UUID.randomUUID());
        this.thrower = thrower;
    }

    public Entity getThrower() { return thrower; }
}
