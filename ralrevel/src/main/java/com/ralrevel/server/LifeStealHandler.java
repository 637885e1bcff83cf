package com.ralrevel.server;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Forge listener that turns a player's hit on any living entity into a life-steal request for that
 * player through ServerEffectManager.INSTANCE. Each damage source is wrapped on its own, so a
 * throw in one falls through to the next source instead of ending the event.
 */
public class LifeStealHandler {

    // prioritized candidate keys to try on the target's entityData (we also scan fields and getters)
    private static final String[] DAMAGE_KEY_CANDIDATES = new String[] {
            "lastDamageDealt", "lastDamage", "lastDmg", "lastDamageDealtInt",
            "jrmcLastDamageDealt", "jrmcLastDamageReceived", "jrmcLastDamage",
            "damage", "dmg", "damageAmount", "lastHitDamage", "jrmcLastHitDamage", "hitDamage"
    };

    // the world's own damage types: nobody attacked, so a stored jrmcLastAttacker is not the cause
    private static final java.util.List<String> WORLD_DAMAGE_TYPES = java.util.Arrays.asList("inFire", "onFire", "lava",
            "inWall", "drown", "starve", "cactus", "fall", "outOfWorld", "magic", "wither", "anvil", "fallingBlock");

    /**
     * At NORMAL priority, listeners with a higher priority may already have changed the event
     * amount read below.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public void onLivingHurt(LivingHurtEvent event) {
        // With no event or no hurt entity there is no target to read, so nothing is recorded.
        if (event == null || event.entity == null) return;
        // If we're on the client, do not attempt to read server snapshots or request server logic here.
        // This handler should only run on the logical server; guard to avoid client-side processing.
        try {
            // Anything but the logical server returns here. If the side lookup itself throws, the
            // handler carries on as if it were on the server.
            if (FMLCommonHandler.instance().getEffectiveSide() != Side.SERVER) return;
        } catch (Throwable ignored) {}

        Entity target = event.entity; // entity that was hurt
        // Starts at 0, so a failed read leaves the final fallback at zero. That sends the hit to
        // the pending queue instead of healing at once.
        float eventDamage = 0.0f;
        // The direct field read comes first. The reflective getAmount call runs only if that
        // access throws.
        try { eventDamage = event.ammount; } catch (Throwable t) {
            try {
                Method gm = event.getClass().getMethod("getAmount");
                Object v = gm.invoke(event);
                if (v instanceof Number) eventDamage = ((Number) v).floatValue();
            } catch (Throwable ignored) {}
        }

        // Resolve attacker entity (may be an arrow / projectile)
        Entity attacker = resolveAttackerFromEvent(event);
        // fallback to target.getEntityData() jrmcLastAttacker if resolve fails, but not for the world's own damage
        if (attacker == null && !WORLD_DAMAGE_TYPES.contains(event.source.func_76355_l())) attacker = resolveAttackerFromTargetJrmc(target);

        // If attacker is a projectile, try to get its shooter / thrower
        if (attacker != null && !(attacker instanceof EntityPlayerMP)) {
            // Only non-player attackers reach this, and a projectile is swapped for its shooter or
            // thrower. An entity with no resolvable owner comes back unchanged, so the player
            // check below still filters it out.
            attacker = tryResolveShooterFromEntity(attacker);
        }

        // Mobs, non-player projectiles and unresolved attackers stop here. Only an EntityPlayerMP
        // ever reaches the damage selection and heal logic.
        if (!(attacker instanceof EntityPlayerMP)) return; // only care about player attackers
        final EntityPlayerMP player = (EntityPlayerMP) attacker;

        // 1) Pick the damage amount (multi-pass)
        float pickedDamage = 0.0f;
        // Set by the first source that gives a positive number, and every later source is then
        // skipped. The order is the DBC read, the attacker probe, the target probe, then the event
        // amount.
        boolean foundCandidate = false;

        // 1.a quick DBC probe tries first
        try {
            // The float result is boxed, so it is never null here. A zero or negative value counts
            // as nothing found and moves on to 1.b.
            Float dbc = ServerEffectManager.INSTANCE.readLastDamageDealtFromDBC(player);
            if (dbc != null && dbc > 0.0f) {
                pickedDamage = dbc; foundCandidate = true;
            }
        } catch (Throwable t) { /* ignore */ }

        // 1.b numeric probe of the attacking player in ServerEffectManager
        if (!foundCandidate) {
            try {
                // Null means no candidate matched. Only a positive number is accepted, so a stored
                // 0 falls through to the defender probe.
                Float p = ServerEffectManager.INSTANCE.probePlayerForDamageNumeric(player);
                if (p != null && p > 0.0f) {
                    pickedDamage = p; foundCandidate = true;
                }
            } catch (Throwable t) { /* ignore */ }
        }

        // 1.c defender-entity probe (we look at the target entity's NBT: jrmcLast... keys or numeric-like fields)
        if (!foundCandidate) {
            try {
                // This reads the hurt entity's own data, not the attacker's. Zero, negative or
                // null all count as not found.
                Float t = probeEntityForDamageNumeric(target);
                if (t != null && t > 0.0f) {
                    pickedDamage = t; foundCandidate = true;
                }
            } catch (Throwable t) { /* ignore */ }
        }

        // fallback: if none found, use the event damage
        if (!foundCandidate) {
            // This can still be 0 when the event amount could not be read, or when the event
            // carried no damage.
            pickedDamage = eventDamage;
        }

        // delegate to ServerEffectManager
        try {
            // Reaching the else branch means eventDamage was not positive either, so the queued
            // fallback number can never be applied. That entry resolves only once
            // readLastDamageDealtFromDBC turns positive; otherwise the pending processing drops it
            // after 10 s.
            if (pickedDamage > 0.0f) {
                // Heals only while the player's LIFE_STEAL state is active. Otherwise the record
                // stays queued until startLifeStealState clears it.
                ServerEffectManager.INSTANCE.registerHitForPlayer(player, pickedDamage);
            } else {
                // fallback: enqueue the pending LifeSteal for later processing
                ServerEffectManager.INSTANCE.enqueuePendingLifeSteal(player.func_110124_au(), eventDamage);
                // AND try immediate processing
                ServerEffectManager.INSTANCE.processPendingLifeStealForPlayer(player);
            }
        } catch (Throwable ignored) {}
    }

    /* -------------------- Helpers -------------------- */

    // try to resolve attacker Entity from LivingHurtEvent by reflection (damageSource.getEntity etc.)
    private Entity resolveAttackerFromEvent(LivingHurtEvent event) {
        // Returns the entity behind the damage source, or null. The first step that yields an
        // Entity wins: the source's getEntity, then getSourceOfDamage, then a fixed list of field
        // names.
        if (event == null) return null;
        try {
            // first try the event field "source", then getter methods -- guarded with reflection
            Object ds = null;
            // getField sees only public fields, inherited ones included. The two getter lookups
            // below run only while no source object has been found.
            try { Field fsrc = event.getClass().getField("source"); ds = fsrc.get(event); } catch (Throwable ignored) {}
            if (ds == null) {
                // try getSource()
                try { Method gs = event.getClass().getMethod("getSource"); ds = gs.invoke(event); } catch (Throwable ignored) {}
            }
            if (ds == null) {
                // try getSourceOfDamage()
                try { Method gs2 = event.getClass().getMethod("getSourceOfDamage"); ds = gs2.invoke(event); } catch (Throwable ignored) {}
            }
            // Without a source object there is nothing to ask for an entity.
            if (ds == null) return null;

            // try ds.getEntity()
            try {
                Method m = ds.getClass().getMethod("getEntity");
                Object o = m.invoke(ds);
                if (o instanceof Entity) return (Entity) o;
            } catch (Throwable ignored) {}

            // try ds.getSourceOfDamage()
            try {
                Method m2 = ds.getClass().getMethod("getSourceOfDamage");
                Object o2 = m2.invoke(ds);
                if (o2 instanceof Entity) return (Entity) o2;
            } catch (Throwable ignored) {}

            // try common fields
            String[] fields = new String[] {"entity", "damageSourceEntity", "sourceEntity", "attacker", "source", "damager"};
            // getDeclaredField sees only fields declared on the source's own runtime class, so a
            // matching field on a superclass is never read here.
            for (String f : fields) {
                try {
                    Field fd = ds.getClass().getDeclaredField(f);
                    fd.setAccessible(true);
                    Object v = fd.get(ds);
                    if (v instanceof Entity) return (Entity) v;
                } catch (Throwable ignored2) {}
            }
        } catch (Throwable ignored) {}
        // Null whenever no step produced an Entity, including when reflection threw.
        return null;
    }

    // Try get stored attacker name from target.getEntityData() under "jrmcLastAttacker" and map to a player by name
    private Entity resolveAttackerFromTargetJrmc(Entity target) {
        // Maps the name stored on the target under "jrmcLastAttacker" to a player. Only players in
        // the target's own world list can be returned.
        if (target == null) return null;
        try {
            NBTTagCompound nbt = target.getEntityData();
            if (nbt == null) return null;
            // With no stored attacker the method returns before scanning any players.
            if (!nbt.func_74764_b("jrmcLastAttacker")) return null;
            String raw = nbt.func_74779_i("jrmcLastAttacker");
            if (raw == null || raw.length() == 0) return null;
            String candidateName = raw;
            // if stored like "name;..." keep only the part before ';'
            int semi = raw.indexOf(';');
            // The cut happens only when ';' is past index 0. "abc;def" becomes "abc", while ";abc"
            // is kept whole. Trimming happens only on the cut path.
            if (semi > 0) candidateName = raw.substring(0, semi).trim();
            // try to find online player by name
            try {
                Object ep = target.field_70170_p.func_72924_a(candidateName); // world lookup of a player by name
                // An EntityPlayerMP match is returned as is. Any other EntityPlayer is mapped back
                // to a server player below.
                if (ep instanceof EntityPlayerMP) return (EntityPlayerMP) ep;
                if (ep instanceof EntityPlayer) {
                    // find corresponding EntityPlayerMP by name
                    String nm = ((EntityPlayer) ep).func_70005_c_();
                    try {
                        // Exact, case-sensitive name match against the world's player list.
                        for (Object o : target.field_70170_p.field_73010_i) {
                            if (o instanceof EntityPlayerMP) {
                                EntityPlayerMP pl = (EntityPlayerMP) o;
                                if (pl.func_70005_c_().equals(nm)) return pl;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
            // last fallback: match the online player whose name equals candidateName, ignoring case
            try {
                // Reached when the exact lookup found nothing usable or threw. Names that differ
                // only in letter case match here.
                String candLower = candidateName.toLowerCase();
                for (Object o : target.field_70170_p.field_73010_i) {
                    if (o instanceof EntityPlayerMP) {
                        EntityPlayerMP pl = (EntityPlayerMP) o;
                        String nm = pl.func_70005_c_();
                        // Players without a name are skipped rather than matched.
                        if (nm == null) continue;
                        String nl = nm.toLowerCase();
                        if (nl.equals(candLower)) return pl;
                    }
                }
            } catch (Throwable ignoredEx) {}
        } catch (Throwable ignored) {}
        // Null when no player in the world matches the stored name.
        return null;
    }

    // if entity is a projectile (EntityArrow etc.) try to read its shooter / thrower
    private Entity tryResolveShooterFromEntity(Entity maybeProj) {
        // Never returns null for non-null input. When no owner is found the entity itself comes
        // back, so callers must still check the type of the result.
        if (maybeProj == null) return null;
        try {
            if (maybeProj instanceof net.minecraft.entity.projectile.EntityArrow) {
                // try method func_152125_a, then field "shootingEntity"
                try {
                    Method getShooter = maybeProj.getClass().getMethod("func_152125_a");
                    Object s = getShooter.invoke(maybeProj);
                    if (s instanceof Entity) return (Entity) s;
                } catch (Throwable ignored) {}
                try {
                    // reflection: try field "shootingEntity"
                    Field f = net.minecraft.entity.projectile.EntityArrow.class.getDeclaredField("shootingEntity");
                    // The field is looked up on EntityArrow.class itself, so arrow subclasses are
                    // covered too. setAccessible lets a non-public field be read.
                    f.setAccessible(true);
                    Object s2 = f.get(maybeProj);
                    if (s2 instanceof Entity) return (Entity) s2;
                } catch (Throwable ignored) {}
            }
            if (maybeProj instanceof net.minecraft.entity.projectile.EntityThrowable) {
                try {
                    Method getThrower = maybeProj.getClass().getMethod("getThrower");
                    Object s = getThrower.invoke(maybeProj);
                    if (s instanceof Entity) return (Entity) s;
                } catch (Throwable ignored) {}
                try {
                    // As with arrows, the lookup is on the EntityThrowable class, so throwable
                    // subclasses are found as well.
                    Field f = net.minecraft.entity.projectile.EntityThrowable.class.getDeclaredField("thrower");
                    f.setAccessible(true);
                    Object s2 = f.get(maybeProj);
                    if (s2 instanceof Entity) return (Entity) s2;
                } catch (Throwable ignored) {}
            }

            // Generic owner names for other projectile types. They are looked up only on the
            // runtime class, so inherited fields are not seen. The first field holding an Entity
            // wins.
            String[] candidateFields = new String[] {"owner", "shooter", "thrower", "shootingEntity", "ownerEntity", "ownerPlayer"};
            for (String fname : candidateFields) {
                try {
                    Field ff = maybeProj.getClass().getDeclaredField(fname);
                    ff.setAccessible(true);
                    Object ov = ff.get(maybeProj);
                    if (ov instanceof Entity) return (Entity) ov;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        // Callers keep the original entity, which fails their player check unless it is itself a
        // player.
        return maybeProj; // if not resolvable, return the entity itself
    }

    // probe an Entity's entityData, fields and getters for numeric damage candidates (used for the target)
    private Float probeEntityForDamageNumeric(Entity ent) {
        // Returns the first readable number, not the largest. The order is the NBT keys in
        // DAMAGE_KEY_CANDIDATES order, then declared fields, then no-arg getters. Null when
        // nothing matched.
        if (ent == null) return null;
        try {
            NBTTagCompound nbt = ent.getEntityData();
            if (nbt != null) {
                // prioritized candidate keys first
                for (String k : DAMAGE_KEY_CANDIDATES) {
                    try {
                        // Keys that are absent are skipped without trying any read, so the list
                        // order alone decides which stored value wins.
                        if (!nbt.func_74764_b(k)) continue;
                        try { return (float) nbt.func_74769_h(k); } catch (Throwable t) {}
                        try { return (float) nbt.func_74762_e(k); } catch (Throwable t) {}
                        // An empty string is skipped. An unparseable one throws, which is caught,
                        // and the next key is tried.
                        try { String s = nbt.func_74779_i(k); if (s != null && s.length() > 0) return Float.parseFloat(s); } catch (Throwable t) {}
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        // reflection scan fields that look damage-like
        try {
            for (Field f : ent.getClass().getDeclaredFields()) {
                try {
                    String nm = f.getName().toLowerCase();
                    // Names are matched lowercased, so "lastDamage" and "DMG" both count. Any
                    // field whose name contains "jrmc" also matches, whatever it holds.
                    if (nm.contains("damage") || nm.contains("dmg") || nm.contains("jrmc")) {
                        f.setAccessible(true);
                        Object v = f.get(ent);
                        // The first matching field that holds a Number wins. Declared-field order
                        // is not specified by the JVM.
                        if (v instanceof Number) return ((Number) v).floatValue();
                        if (v instanceof String) {
                            try { return Float.parseFloat((String) v); } catch (Throwable t) {}
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // reflection scan methods that look like getters
        try {
            for (Method m : ent.getClass().getMethods()) {
                try {
                    String mn = m.getName().toLowerCase();
                    if ((mn.contains("get") || mn.startsWith("get")) && (mn.contains("damage") || mn.contains("dmg") || mn.contains("jrmc"))) {
                        // Only methods taking no arguments can be invoked here. A getter that
                        // throws is skipped.
                        if (m.getParameterTypes().length == 0) {
                            try {
                                Object r = m.invoke(ent);
                                if (r instanceof Number) return ((Number) r).floatValue();
                                if (r instanceof String) { try { return Float.parseFloat((String) r); } catch (Throwable t) {} }
                            } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // Null lets the caller fall through to the event amount.
        return null;
    }
}
