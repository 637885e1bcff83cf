/* Stand-in for Minecraft 1.7.10's ServerConfigurationManager, not the real one: the online players. */
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;

public class ServerConfigurationManager {
    /** playerEntityList */
    public final List<EntityPlayerMP> field_72404_b = new ArrayList<EntityPlayerMP>();

    /** getPlayerByUsername */
    public EntityPlayerMP func_152612_a(String name) {
        for (EntityPlayerMP p : field_72404_b) if (p.func_70005_c_().equals(name)) return p;
        return null;
    }
}
