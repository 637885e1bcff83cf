/* Stand-in for Minecraft 1.7.10's EntityArrow, not the real game: only its shooter. */
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityArrow extends Entity {
    public Entity shootingEntity;

    public EntityArrow(World world, Entity shooter) {
        super(world, java.util.UUID.randomUUID());
        this.shootingEntity = shooter;
    }
}
