/*
 * Carries a shield's current and maximum unit counts as two ints; on receipt, both are handed to
 * the client shield manager's pending queue.
 */
package com.ralrevel.network;

import com.ralrevel.client.ClientShieldManager;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

public class PacketShieldUpdate implements IMessage {
    public int currentUnits;
    public int maxUnits;

    public PacketShieldUpdate() {}

    public PacketShieldUpdate(int currentUnits, int maxUnits) {
        this.currentUnits = currentUnits;
        this.maxUnits = maxUnits;
    }

    /**
     * Reads current then max, matching the write order in toBytes, 8 bytes in all.
     */
    @Override
    public void fromBytes(ByteBuf buf) {
        currentUnits = buf.readInt();
        maxUnits = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(currentUnits);
        buf.writeInt(maxUnits);
    }

    public static class Handler implements IMessageHandler<PacketShieldUpdate, IMessage> {
        @Override
        public IMessage onMessage(PacketShieldUpdate msg, MessageContext ctx) {
            // Values are passed on exactly as received, with no range or ordering check here.
            ClientShieldManager.enqueuePending(msg.currentUnits, msg.maxUnits);
            return null;
        }
    }
}
