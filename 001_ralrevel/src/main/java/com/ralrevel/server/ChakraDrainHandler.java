package com.ralrevel.server;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/*
 * Chakra drain handler: listens for LivingHurtEvent on server side and applies chakra drain
 * based on the damage taken. The damage amount is read from the event via reflection.
 */
public class ChakraDrainHandler {

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public void onLivingHurt(LivingHurtEvent event) {
        if (event == null || event.entity == null) return;
        if (FMLCommonHandler.instance().getEffectiveSide() != Side.SERVER) return;

        if (!(event.entity instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.entity;

        // Attempt to read damage from the event via reflection to be robust across versions.
        float damage = 0f;
        boolean gotDamage = false;

        // Try getAmount()
        try {
            Method gm = event.getClass().getMethod("getAmount");
            if (gm != null) {
                Object val = gm.invoke(event);
                if (val instanceof Number) { damage = ((Number) val).floatValue(); gotDamage = true; }
            }
        } catch (Throwable ignored) {}

        // Try public field "amount"
        if (!gotDamage) {
            try {
                Field f = event.getClass().getField("amount");
                f.setAccessible(true);
                damage = f.getFloat(event);
                gotDamage = true;
            } catch (Throwable ignored) {}
        }

        // Try alternate field name "ammount" (typo variant)
        if (!gotDamage) {
            try {
                Field f2 = event.getClass().getField("ammount");
                f2.setAccessible(true);
                damage = f2.getFloat(event);
                gotDamage = true;
            } catch (Throwable ignored) {}
        }

        if (!gotDamage) {
            // cannot determine damage amount
            return;
        }

        if (damage <= 0f) return;

        // Delegate to ServerEffectManager
        try {
            ServerEffectManager.INSTANCE.applyChakraDrainFromDamage(player, damage);
        } catch (Throwable ignored) {}
    }
}
