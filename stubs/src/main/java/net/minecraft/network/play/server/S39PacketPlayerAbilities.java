/* Stand-in for Minecraft 1.7.10's S39PacketPlayerAbilities, not the real one: the host's client shares the
   server's player, so the abilities need no copy. */
package net.minecraft.network.play.server;

import net.minecraft.entity.player.PlayerCapabilities;
import net.minecraft.network.Packet;

public class S39PacketPlayerAbilities extends Packet {
    public S39PacketPlayerAbilities(PlayerCapabilities capabilities) {}
}
