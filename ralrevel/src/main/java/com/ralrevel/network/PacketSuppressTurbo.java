package com.ralrevel.network;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/**
 * Server-to-client message carrying a turbo suppression flag.
 * The client queues the requested state; the client side decides how to apply it.
 */
public class PacketSuppressTurbo implements IMessage {
    public boolean suppress;

    /**
     * FML builds the message with this public no-arg constructor and then calls fromBytes, so it
     * must stay.
     */
    public PacketSuppressTurbo() {}
    public PacketSuppressTurbo(boolean suppress) { this.suppress = suppress; }

    /**
     * Must read exactly what toBytes writes: a single boolean.
     */
    @Override public void fromBytes(ByteBuf buf) { this.suppress = buf.readBoolean(); }
    @Override public void toBytes(ByteBuf buf) { buf.writeBoolean(this.suppress); }

    public static class Handler implements IMessageHandler<PacketSuppressTurbo, IMessage> {
        @Override
        public IMessage onMessage(PacketSuppressTurbo msg, MessageContext ctx) {
            // Queue the requested suppression state; the client handler will apply it.
            com.ralrevel.client.ClientSideSuppressor.enqueuePendingSuppress(msg.suppress);
            // Returns null, so no reply message is sent.
            return null;
        }
    }
}
