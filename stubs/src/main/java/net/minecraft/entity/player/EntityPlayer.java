/* Stand-in for Minecraft 1.7.10's EntityPlayer (with the living-entity parts it needs), not the real game:
   health 20/20, movement speed 0.1, not flying, not sprinting. */
package net.minecraft.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.world.World;

public abstract class EntityPlayer extends Entity {
    /** capabilities */
    public PlayerCapabilities field_71075_bZ = new PlayerCapabilities();

    private final String username;
    private final IAttributeInstance movementSpeed = new IAttributeInstance(0.1);
    private float health = 20.0f;
    private boolean sprinting;

    protected EntityPlayer(World world, String username) {
        super(world, UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)));
        this.username = username;
    }

    /** getCommandSenderName */
    public String func_70005_c_() { return username; }

    /** isSprinting */
    public boolean func_70051_ag() { return sprinting; }

    /** setSprinting */
    public void func_70031_b(boolean sprinting) { this.sprinting = sprinting; }

    /** getMaxHealth */
    public float func_110138_aP() { return 20.0f; }

    /** getHealth */
    public float func_110143_aJ() { return health; }

    /** setHealth */
    public void func_70606_j(float health) { this.health = Math.max(0.0f, Math.min(func_110138_aP(), health)); }

    /** getEntityAttribute */
    public IAttributeInstance func_110148_a(String attribute) {
        // Other attributes give null here, though the game gives every player several, such as max
        // health, which it does not fix at 20.
        return SharedMonsterAttributes.field_111263_d.equals(attribute) ? movementSpeed : null;
    }
}
