/* Stand-in for Minecraft 1.7.10's EntityPlayerMP, not the real game: chat sent to the player goes to
   the host's console, marked with the player's name. Its own members carry no DBC-like words, since the
   mod scans them by name. */
package net.minecraft.entity.player;

import net.minecraft.command.ICommandSender;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.World;

public class EntityPlayerMP extends EntityPlayer implements ICommandSender {
    /** playerNetServerHandler */
    public NetHandlerPlayServer field_71135_a = new NetHandlerPlayServer();

    public EntityPlayerMP(World world, String username) { super(world, username); }

    @Override
    public void func_145747_a(ChatComponentText message) {
        MinecraftServer.func_71276_C().print("[" + func_70005_c_() + "] " + message.func_150260_c());
    }
}
