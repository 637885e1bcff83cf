package com.ralrevel.server;

import com.ralrevel.util.Debug;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * ChakraDrainHandler
 *
 * This handler reads the incoming damage and delegates to
 * ServerEffectManager.tryApplyChakraDrainImmediate(...).
 */
public class ChakraDrainHandler {

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public void onLivingHurt(LivingHurtEvent event) {
        // The effective side is decided by the current thread. In single player, this drops the
        // client thread's hurt events and handles only those of the integrated server.
        if (event == null || event.entity == null) return;

        // Hard guard: only run on the logical server
        if (FMLCommonHandler.instance().getEffectiveSide() != Side.SERVER) return;

        // only players receiving damage
        if (!(event.entity instanceof EntityPlayerMP)) return;
        EntityPlayerMP receivingPlayer = (EntityPlayerMP) event.entity;

        // Stays 0 when no read succeeds, and the manager is still called with 0.
        float damage = 0.0f;

        // Reflection to read incoming hit (try getAmount, then amount, then ammount)
        boolean gotDamage = false;
        try {
            // The amount is read by reflection, so the handler works whether the event exposes a
            // getAmount method or a public field. getMethod and getField see only public members.
            Method gm = event.getClass().getMethod("getAmount");
            if (gm != null) {
                Object val = gm.invoke(event);
                if (val instanceof Number) { damage = ((Number) val).floatValue(); gotDamage = true; }
            }
        } catch (Throwable e) { /* ignore */ }

        if (!gotDamage) {
            try {
                Field f = event.getClass().getField("amount");
                f.setAccessible(true);
                // getFloat accepts float and narrower primitive fields. Any other field type
                // throws and falls through to the next attempt.
                damage = f.getFloat(event);
                gotDamage = true;
            } catch (Throwable e) { /* ignore */ }
        }
        if (!gotDamage) {
            try {
                Field f2 = event.getClass().getField("ammount");
                f2.setAccessible(true);
                damage = f2.getFloat(event);
                gotDamage = true;
            } catch (Throwable e) { /* ignore */ }
        }

        if (gotDamage) {
            Debug.info("[ChakraDrain] Event damage read=" + damage + " for player " + receivingPlayer.func_70005_c_());
        } else {
            Debug.info("[ChakraDrain] Could not read damage from LivingHurtEvent for player " + receivingPlayer.func_70005_c_() + " (will still try via snapshot)");
            // we don't return; still delegate below, but log so we know
        }

        // Hand over to the central manager.
        try {
            // Called even when no damage was read. Exceptions from the manager are logged, not
            // rethrown, so other LivingHurtEvent listeners still run.
            ServerEffectManager.INSTANCE.tryApplyChakraDrainImmediate(receivingPlayer, damage);
        } catch (Throwable t) {
            Debug.error("[ChakraDrain] Exception while delegating to ServerEffectManager for player " + receivingPlayer.func_70005_c_(), t);
        }
    }
}
