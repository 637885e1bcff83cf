package com.ralrevel.server;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Listen for player tick start and end on the logical server and drive ServerEffectManager
 * (body snapshot at start; tickForPlayer and pending queues at end).
 */
public class ServerTickHandler {

    @SubscribeEvent
    public void onPlayerTickStart(TickEvent.PlayerTickEvent evt) {
        // Player ticks also fire on the client side; only the server copy is handled here.
        if (evt.side != Side.SERVER) return;
        if (evt.phase != TickEvent.Phase.START) return;
        if (!(evt.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) evt.player;
        try {
            // Taken at START so the END-phase processing sees this tick's starting body state.
            ServerEffectManager.INSTANCE.updateLastBodySnapshot(p);
        } catch (Throwable t) {
            // ignore snapshot failures
        }
    }

    @SubscribeEvent
    public void onPlayerTickEnd(TickEvent.PlayerTickEvent evt) {
        if (evt.side != Side.SERVER) return;
        if (evt.phase != TickEvent.Phase.END) return;
        if (!(evt.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) evt.player;
        // Not wrapped: an exception here skips both pending queues below for this player.
        ServerEffectManager.INSTANCE.tickForPlayer(p);
        // Each queue has its own catch, so a life-steal failure still lets chakra drain run.
        try {ServerEffectManager.INSTANCE.processPendingLifeStealForPlayer(p);} catch (Throwable ignored) {}
        try{ServerEffectManager.INSTANCE.processPendingChakraDrainForPlayer(p);} catch (Throwable ignored) {}
    }
}
