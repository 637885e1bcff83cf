package com.ralrevel.client;

import com.ralrevel.network.PacketSuppressTurbo;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

/**
 * Client-side handler for PacketSuppressTurbo.
 * Enqueues the suppression request to be applied when a client player is present.
 */
public class PacketSuppressTurboHandler implements IMessageHandler<PacketSuppressTurbo, IMessage> {
    @Override
    public IMessage onMessage(PacketSuppressTurbo msg, MessageContext ctx) {
        // Any failure while queuing is swallowed, so the request is simply dropped.
        try {
            ClientSideSuppressor.enqueuePendingSuppress(msg.suppress);
        } catch (Throwable ignored) {}
        // Null means no reply message is sent back to the server.
        return null;
    }
}
