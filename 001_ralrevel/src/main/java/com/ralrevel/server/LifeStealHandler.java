/*
 * Heals players from the damage they deal by handing a damage figure to ServerEffectManager when a
 * living entity is hurt. The attacker is resolved first from the damage source's entity, then
 * through a projectile's owner found by reflection, then from the source's immediate entity. For
 * each resolved player, the manager's readings are tried in a fixed order and the first positive
 * one is applied at once. If no reading is positive, the event amount is queued under the player's
 * unique id.
 */
package com.ralrevel.server;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/*
 * Life steal handler: listens for LivingHurtEvent on server side and applies life-steal healing to the attacking player.
 * The damage is taken from ServerEffectManager's readers; if none yields a value, the event damage is queued as pending.
 */
public class LifeStealHandler {

    @SubscribeEvent(priority = EventPriority.LOWEST) // run after other handlers so final damage known
    public void onLivingHurt(LivingHurtEvent event) {
        // Returns early for a null event or target. The side check below drops client-side
        // dispatches, so healing only happens on the server.
        if (event == null || event.entity == null) return;
        if (FMLCommonHandler.instance().getEffectiveSide() != Side.SERVER) return;

        // This outer catch swallows any failure, so no exception from the lookups below escapes
        // this listener.
        try {
            // Determine attacker entity (if any)
            Entity sourceEntity = null;
            try {
                sourceEntity = event.source.func_76346_g();
            } catch (Throwable ignored) { sourceEntity = null; }
            // The second lookup runs only when the first returns null or throws.
            if (sourceEntity == null) {
                try {
                    sourceEntity = event.source.func_76364_f();
                } catch (Throwable ignored) { sourceEntity = null; }
            }

            // Case A: direct melee / attacker is a player
            if (sourceEntity instanceof EntityPlayerMP) {
                EntityPlayerMP p = (EntityPlayerMP) sourceEntity;

                // Prefer values in order: DBC reported -> any candidates -> pending queue with event amount
                float dbcDamage = ServerEffectManager.INSTANCE.readLastDamageDealtFromDBC(p);
                float anyAttacker = ServerEffectManager.INSTANCE.readAnyLastDamageCandidates(p);
                float eventDamage = safeReadEventDamage(event);

                // All three values are read before choosing. A reading counts only when strictly
                // greater than zero, so zero or negative values fall through. Example: DBC 0,
                // candidates 4.5, gives healing from 4.5.
                if (dbcDamage > 0f) {
                    ServerEffectManager.INSTANCE.applyLifeStealFromDamage(p, dbcDamage);
                } else if (anyAttacker > 0f) {
                    ServerEffectManager.INSTANCE.applyLifeStealFromDamage(p, anyAttacker);
                } else {
                    // enqueue pending with event damage so the server tick can resolve it later
                    ServerEffectManager.INSTANCE.enqueuePendingLifeSteal(p.func_110124_au(), eventDamage);
                }
                // Returning here stops case C from handling the same hit a second time.
                return;
            }

            // Case B: projectile / indirect attacker -> attempt to find owner/shooter/thrower
            if (sourceEntity != null) {
                Entity possibleOwner = null;
                // getField and getMethod see only public members, including inherited ones. Each
                // failed lookup is swallowed, and the next option is then tried.
                try {
                    // common field names
                    try {
                        Field f = sourceEntity.getClass().getField("shootingEntity");
                        f.setAccessible(true);
                        Object o = f.get(sourceEntity);
                        if (o instanceof Entity) possibleOwner = (Entity) o;
                    } catch (Throwable ignored2) {}

                    if (possibleOwner == null) {
                        // Names are tried in this order, and the loop stops at the first
                        // no-argument method whose result is an Entity. A null or non-Entity
                        // result moves on to the next name.
                        String[] methodNames = new String[] { "getShooter", "getThrower", "getOwner", "getShooterEntity", "getOwnerEntity" };
                        for (String mname : methodNames) {
                            try {
                                Method mm = sourceEntity.getClass().getMethod(mname);
                                Object o = mm.invoke(sourceEntity);
                                if (o instanceof Entity) { possibleOwner = (Entity) o; break; }
                            } catch (Throwable ignored2) {}
                        }
                    }
                } catch (Throwable ignored) {}

                // A missing owner, or an owner that is not a server player, drops through to case
                // C.
                if (possibleOwner instanceof EntityPlayerMP) {
                    EntityPlayerMP owner = (EntityPlayerMP) possibleOwner;

                    // Order: DBC reported for owner -> owner candidates -> projectile candidates
                    // -> projectile damage helper -> pending queue with event amount.
                    float dbcDamage = ServerEffectManager.INSTANCE.readLastDamageDealtFromDBC(owner);
                    float anyOwner = ServerEffectManager.INSTANCE.readAnyLastDamageCandidates(owner);
                    float projDamage = ServerEffectManager.INSTANCE.readDamageFromProjectile(sourceEntity);
                    float eventDamage = safeReadEventDamage(event);
                    float anyProj = ServerEffectManager.INSTANCE.readAnyLastDamageCandidates(sourceEntity);

                    // Projectile candidates are checked before the projectile damage helper.
                    // Example: owner readings 0, projectile candidates 0, helper 6, gives healing
                    // from 6. If all four are zero, the event amount is queued instead.
                    if (dbcDamage > 0f) {
                        ServerEffectManager.INSTANCE.applyLifeStealFromDamage(owner, dbcDamage);
                    } else if (anyOwner > 0f) {
                        ServerEffectManager.INSTANCE.applyLifeStealFromDamage(owner, anyOwner);
                    } else if (anyProj > 0f) {
                        ServerEffectManager.INSTANCE.applyLifeStealFromDamage(owner, anyProj);
                    } else if (projDamage > 0f) {
                        ServerEffectManager.INSTANCE.applyLifeStealFromDamage(owner, projDamage);
                    } else {
                        ServerEffectManager.INSTANCE.enqueuePendingLifeSteal(owner.func_110124_au(), eventDamage);
                    }
                    return;
                }
            }

            // Case C: Fallback: attacker identified differently or source has owner
            try {
                // Reached only when cases A and B did not return, for example when the first
                // entity was not a player and had no player owner. The immediate source entity is
                // read again and goes through the same order as case A.
                Entity srcOf = event.source.func_76364_f();
                if (srcOf instanceof EntityPlayerMP) {
                    EntityPlayerMP p = (EntityPlayerMP) srcOf;
                    float dbcDamage = ServerEffectManager.INSTANCE.readLastDamageDealtFromDBC(p);
                    float any = ServerEffectManager.INSTANCE.readAnyLastDamageCandidates(p);
                    float eventDamage = safeReadEventDamage(event);
                    // chosen stays 0 when neither reading is positive, which sends the hit to the
                    // pending queue.
                    float chosen = 0f;
                    if (dbcDamage > 0f) chosen = dbcDamage;
                    else if (any > 0f) chosen = any;
                    if (chosen > 0f) ServerEffectManager.INSTANCE.applyLifeStealFromDamage(p, chosen);
                    else ServerEffectManager.INSTANCE.enqueuePendingLifeSteal(p.func_110124_au(), eventDamage);
                }
            } catch (Throwable ignored) {}

        } catch (Throwable ignored) {}
    }

    /**
     * Reads the hurt amount by reflection, trying a getAmount method, then a public amount field,
     * then a public ammount field. Returns 0 for a null event or when none of them yields a value.
     */
    private float safeReadEventDamage(LivingHurtEvent event) {
        if (event == null) return 0f;
        float damage = 0f;
        boolean got = false;
        try {
            Method gm = event.getClass().getMethod("getAmount");
            if (gm != null) {
                Object val = gm.invoke(event);
                // A result that is not a Number leaves got false, so the field lookups still run.
                if (val instanceof Number) { damage = ((Number) val).floatValue(); got = true; }
            }
        } catch (Throwable ignored) {}
        if (!got) {
            try {
                Field f = event.getClass().getField("amount");
                f.setAccessible(true);
                // getFloat also widens narrower numeric field types. A non-numeric field throws
                // here and is skipped.
                damage = f.getFloat(event);
                got = true;
            } catch (Throwable ignored) {}
        }
        if (!got) {
            try {
                Field f2 = event.getClass().getField("ammount");
                f2.setAccessible(true);
                damage = f2.getFloat(event);
                got = true;
            } catch (Throwable ignored) {}
        }
        return damage;
    }
}
