/*
 * Listens for hurt events and, for player entities on the server side only, passes the event and
 * player to the server effect manager's life-shield logic.
 */
package com.ralrevel.server;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/*
 * Life shield handler.
 * This delegates to ServerEffectManager logic (server-only).
 */
public class LifeShieldHandler {

    /**
     * HIGH priority makes this run before NORMAL-priority hurt listeners on the same bus.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onLivingHurt(LivingHurtEvent event) {
        if (event == null || event.entity == null) return;
        if (FMLCommonHandler.instance().getEffectiveSide() != Side.SERVER) return;
        if (!(event.entity instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.entity;
        try {
            ServerEffectManager.INSTANCE.applyLifeShieldFromEvent(event, player);
        } catch (Throwable ignored) {}
    }
}
