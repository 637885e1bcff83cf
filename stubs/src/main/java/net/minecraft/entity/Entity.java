/* Stand-in for Minecraft 1.7.10's Entity, not the real game. */
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public abstract class Entity {
    private static int nextEntityId = 1;

    private final int entityId = nextEntityId++;
    private final UUID uniqueId;
    private NBTTagCompound customEntityData;

    /** worldObj */
    public World field_70170_p;
    /** rotationYaw */
    public float field_70177_z;
    /** rotationPitch */
    public float field_70125_A;

    /**
     * Takes the unique id from its caller, whereas the game's Entity(World) constructor picks a
     * random UUID itself.
     */
    protected Entity(World world, UUID uniqueId) {
        this.field_70170_p = world;
        this.uniqueId = uniqueId;
    }

    /** getUniqueID */
    public UUID func_110124_au() { return uniqueId; }

    /** getEntityId */
    public int func_145782_y() { return entityId; }

    /** Forge's per-entity custom data. */
    public NBTTagCompound getEntityData() {
        if (customEntityData == null) customEntityData = new NBTTagCompound();
        return customEntityData;
    }
}
