/* Stand-in for Minecraft 1.7.10's NetHandlerPlayServer, not the real one: the host's only client shares
   the server's player object, so a packet sent to it has nothing left to carry. */
package net.minecraft.network;

public class NetHandlerPlayServer {
    /** sendPacket */
    public void func_147359_a(Packet packet) {}
}
