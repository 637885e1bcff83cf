package com.ralrevel.server;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;

import net.minecraft.entity.player.EntityPlayerMP;

/*
 * Server-side helper:
 * - captures the last-body snapshot at the start of the player tick (PlayerTickEvent.Phase.START);
 * - handles an end-of-tick hook (PlayerTickEvent.Phase.END).
 */
public class ServerTickHandler {

    @SubscribeEvent
    public void onPlayerTickStart(TickEvent.PlayerTickEvent evt) {
        if (evt.side != Side.SERVER) return;
        if (evt.phase != TickEvent.Phase.START) return;

        if (!(evt.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) evt.player;

        // capture "last body" snapshot early in the tick
        try {
            ServerEffectManager.INSTANCE.updateLastBodySnapshot(p);
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public void onPlayerTickEnd(TickEvent.PlayerTickEvent evt) {
        if (evt.side != Side.SERVER) return;
        if (evt.phase != TickEvent.Phase.END) return;

        if (!(evt.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) evt.player;

        // Effect tick update
        ServerEffectManager.INSTANCE.tickForPlayer(p);

        // Process any pending life-steal that couldn't be applied immediately in the hurt handler
        try {
            ServerEffectManager.INSTANCE.processPendingLifeStealForPlayer(p);
        } catch (Throwable ignored) {}

        // enforce slow-progressive by adjusting player's movement every server tick
        float mul = 1.0f;
        try {
            mul = ServerEffectManager.INSTANCE.getMovementMultiplier(p);
        } catch (Throwable t) {
            mul = 1.0f;
        }
        if (mul < 0.9999f) {
            try {
                // Reduce horizontal motion
                p.field_70159_w *= mul;
                p.field_70179_y *= mul;
                // If flying, reduce vertical motion too
                try { if (p.field_71075_bZ != null && p.field_71075_bZ.field_75100_b) p.field_70181_x *= mul; } catch (Throwable ignored) {}
                // force client velocity update (best-effort)
                p.field_70133_I = true;
            } catch (Throwable ignored) {}
        }
    }
}
