/*
 * Carries an effect id, a duration in ticks and an amplifier as three ints; the receiving handler
 * resolves the id to an effect type and queues it with the client effect manager.
 */
package com.ralrevel.network;

import com.ralrevel.client.ClientEffectManager;
import com.ralrevel.effects.RNEffectType;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

public class PacketAddEffect implements IMessage {
    public int effectId;
    public int durationTicks;
    public int amplifier;

    public PacketAddEffect() {}

    public PacketAddEffect(int effectId, int durationTicks, int amplifier) {
        this.effectId = effectId;
        this.durationTicks = durationTicks;
        this.amplifier = amplifier;
    }

    /**
     * Reads in the same order that toBytes writes (id, duration, amplifier), 12 bytes in all.
     */
    @Override
    public void fromBytes(ByteBuf buf) {
        effectId = buf.readInt();
        durationTicks = buf.readInt();
        amplifier = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(effectId);
        buf.writeInt(durationTicks);
        buf.writeInt(amplifier);
    }

    public static class Handler implements IMessageHandler<PacketAddEffect, IMessage> {
        @Override
        public IMessage onMessage(PacketAddEffect msg, MessageContext ctx) {
            // An id with no matching type, for example 7, gives null, and the message is dropped
            // without queuing anything.
            RNEffectType type = RNEffectType.byId(msg.effectId);
            if (type != null) {
                // queue pending effect for the client effect manager
                ClientEffectManager.enqueuePending(type, msg.durationTicks, msg.amplifier);
            }
            // No reply message is sent back.
            return null;
        }
    }
}
