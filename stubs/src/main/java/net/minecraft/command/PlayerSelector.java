/* Stand-in for Minecraft 1.7.10's PlayerSelector, not the real one: @a all players, @p one (the sender
   when it is a player, else the first), @r one at random; selector arguments are not read. */
package net.minecraft.command;

import java.util.List;
import java.util.Random;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

public class PlayerSelector {
    private static final Random RANDOM = new Random();

    public static EntityPlayerMP[] func_82380_c(ICommandSender sender, String token) {
        List<EntityPlayerMP> players = MinecraftServer.func_71276_C().func_71203_ab().field_72404_b;
        if (players.isEmpty() || token.length() < 2) return new EntityPlayerMP[0];
        switch (token.charAt(1)) {
            case 'a':
                return players.toArray(new EntityPlayerMP[0]);
            case 'p':
                return new EntityPlayerMP[] { sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : players.get(0) };
            case 'r':
                return new EntityPlayerMP[] { players.get(RANDOM.nextInt(players.size())) };
            default:
                return new EntityPlayerMP[0];
        }
    }
}
