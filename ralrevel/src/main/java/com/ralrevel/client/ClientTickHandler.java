package com.ralrevel.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

/**
 * Client tick handler: runs periodic client maintenance tasks and safely attempts
 * to clear DBC/JRMC client-side Turbo / Dash / Floating when suppression is active.
 */
@SideOnly(Side.CLIENT)
public class ClientTickHandler {

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent evt) {
        // The event fires in both START and END phases; keeping only END runs this work once per
        // tick.
        if (evt.phase != TickEvent.Phase.END) return;
        // drain any queued suppression requests (safe: only when client player is present)
        try {
            ClientSideSuppressor.drainPending();
        } catch (Throwable ignored) {}

        // tick active client effects/shields
        ClientEffectManager.INSTANCE.drainPendingToActive();
        ClientShieldManager.INSTANCE.drainPendingToActive();
        // Runs after the drains, so effects queued since the last tick are ticked this frame.
        ClientEffectManager.INSTANCE.tick();
    }
}
