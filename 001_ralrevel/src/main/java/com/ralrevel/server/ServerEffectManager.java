/*
 * Tracks timed effects per player on the server and turns them into gameplay changes: a stepped
 * slow that also turns off flight and sprinting, a shield that absorbs incoming damage, an energy
 * drain tied to damage taken, and a heal tied to damage dealt. addEffect records an instance in
 * byPlayer and, for the shield and heal types, seeds lifeShieldMap or a LifeStealState.
 * tickForPlayer, called once per player per tick, counts instances down, expires them and rebuilds
 * the slow modifier from the strongest slow, and it also settles queued heals through
 * processPendingLifeStealForPlayer. Damage hooks feed per-player maps keyed by UUID, while body,
 * max body, energy and last-damage values are read and written by reflection against lists of
 * class, method, field and NBT key names. Each reflective attempt swallows its own errors and
 * falls through to the next source, and clearPlayer drops every per-player entry.
 */
package com.ralrevel.server;

import com.ralrevel.effects.RNEffectType;
import com.ralrevel.network.NetworkHandler;
import com.ralrevel.network.PacketShieldUpdate;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.S39PacketPlayerAbilities;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class ServerEffectManager {
    /**
     * Shared instance through which callers reach all per-player state; every map below holds
     * entries for all players in this one object.
     */
    public static final ServerEffectManager INSTANCE = new ServerEffectManager();
    /**
     * One applied effect. totalTicks stays fixed so the slow ramp can measure how far the effect
     * has run, while remainingTicks is decremented by tickForPlayer and the instance is removed
     * once it reaches zero or below.
     */
    private static class ServerEffectInstance {
        public final RNEffectType type;
        public final int totalTicks;
        public int remainingTicks;
        /**
         * Strength as passed to addEffect. Shield, drain and heal read it as a percent clamped to
         * 1..100, and the slow reads it as tenths of full speed, capped at 1.0.
         */
        public final int amplifier;

        public ServerEffectInstance(RNEffectType type, int totalTicks, int amplifier) {
            this.type = type;
            this.totalTicks = totalTicks;
            this.remainingTicks = totalTicks;
            this.amplifier = amplifier;
        }
    }
    /**
     * Active instances per player UUID. A player may hold several instances of one type; the
     * getters take the strongest rather than summing them. The list is dropped from the map once a
     * tick or a broken shield leaves it empty.
     */
    private final Map<UUID, List<ServerEffectInstance>> byPlayer = new HashMap<>();
    /**
     * Flight flags captured on the first slowed tick so they can be put back when the slow ends. A
     * key in savedAllowFlying doubles as the marker that flight was already disabled, and
     * savedIsFlying is written and removed alongside it.
     */
    private final Map<UUID, Boolean> savedAllowFlying = new HashMap<>();
    private final Map<UUID, Boolean> savedIsFlying = new HashMap<>();
    /**
     * Sprint state saved on the first slowed tick, restored and removed once no slow applies.
     */
    private final Map<UUID, Boolean> savedSprinting = new HashMap<>();
    /**
     * Last known body value per player. applyChakraDrainFromDamage measures damage as the drop
     * from this snapshot to the current body, and heals and body writes move it too.
     */
    private final Map<UUID, Integer> lastBodyMap = new HashMap<>();
    /**
     * Remaining shield points per player; no entry means no shield. Set by addEffect, spent by
     * applyLifeShieldFromEvent, cleared on expiry or cleanup.
     */
    private final Map<UUID, Integer> lifeShieldMap = new HashMap<>();
    /**
     * Time a heal was queued and the event damage to fall back on. enqueuePendingLifeSteal and
     * processPendingLifeStealForPlayer update both maps under the lock on pendingLifeStealTs so
     * they read and write a matching pair.
     */
    private final Map<UUID, Long> pendingLifeStealTs = new ConcurrentHashMap<>();
    private final Map<UUID, Float> pendingLifeStealEventDamage = new ConcurrentHashMap<>();
    /**
     * How long a queued heal waits for a readable damage-dealt value before the queued event
     * damage is used instead.
     */
    private static final long PENDING_LIFESTEAL_TIMEOUT_MS = 2000L;
    /**
     * Time of the last heal that reached the body stage, written both when the player was already
     * full and after an actual write. Another heal within LIFESTEAL_DEBOUNCE_MS of it is dropped.
     */
    private final Map<UUID, Long> lastLifeStealAppliedAt = new ConcurrentHashMap<>();
    private static final long LIFESTEAL_DEBOUNCE_MS = 50L;
    /**
     * Last damage value handled and when. A new value within DBC_DAMAGE_EPS of it inside
     * LIFESTEAL_DB_DAMAGE_DEDUP_MS counts as the same hit read twice. Example: 12.0 handled at t,
     * then 12.3 at t+400 ms is skipped, while 12.3 at t+700 ms goes on to heal.
     */
    private final Map<UUID, Float> lastProcessedDbcDamage = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastProcessedDbcTime = new ConcurrentHashMap<>();
    private static final long LIFESTEAL_DB_DAMAGE_DEDUP_MS = 600L; 
    private static final double DBC_DAMAGE_EPS = 0.5;
    /**
     * Per-player heal window, active between startLifeStealState and endLifeStealState. generation
     * goes up by one on each start, and healedIds holds the damage ids already healed in this
     * state. Fields are volatile or concurrent collections and the states live in a
     * ConcurrentHashMap.
     */
    private static class LifeStealState {
        public volatile boolean active = false;
        public volatile long startTs = 0L;
        public volatile long endTs = 0L;
        public volatile long generation = 0L;             
        public final Set<Integer> healedIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
        public final java.util.concurrent.ConcurrentLinkedQueue<DamageRecord> damageQueue = new java.util.concurrent.ConcurrentLinkedQueue<>();
    }
    /**
     * One damage reading: its id, the amount, when it was taken and the heal-window generation it
     * belongs to.
     */
    private static class DamageRecord {
        public final int id;
        public final float damage;
        public final long ts;                
        public final long generation;        
        public volatile boolean healed = false; 
        public DamageRecord(int id, float damage, long ts, long generation) {
            this.id = id;
            this.damage = damage;
            this.ts = ts;
            this.generation = generation;
        }
    }
    private final Map<UUID, LifeStealState> lifeStealStates = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Hands out increasing ids under the instance lock; damageIdCounter is touched only here, so
     * two callers cannot receive the same id unless the int wraps around.
     */
    private synchronized int nextDamageId() {
        return damageIdCounter++;
    }
    private int damageIdCounter = 1;
    /**
     * Compile-time false, so every debug print in this class is skipped; set it true to print the
     * trace lines of the reflection fallbacks.
     */
    private static final boolean DEBUG_LOG = false;
    // Stable per-player id for the slow movement-speed modifier.
    private UUID getPlayerSlowUUID(UUID playerUuid) {
        // Name-based UUID derived from the player's UUID text, so each tick finds and replaces the
        // same modifier instead of stacking a new one per call.
        String str = playerUuid.toString() + ":ralrevel:slow";
        return UUID.nameUUIDFromBytes(str.getBytes());
    }
    /**
     * Records a new instance; it does not merge with or refresh an existing one of the same type.
     * A null player is ignored. For a shield it also computes and announces shield points, and for
     * life steal it restarts the heal window.
     */
    public void addEffect(EntityPlayerMP player, RNEffectType type, int durationTicks, int amplifier) {
        if (player == null) return;
        UUID puid = player.func_110124_au();
        byPlayer.computeIfAbsent(puid, k -> new ArrayList<>()).add(new ServerEffectInstance(type, durationTicks, amplifier));

        if (type == RNEffectType.LIFE_SHIELD) {
            try {
                // Max body comes from readPlayerMaxBody; if that is 0 or less, the value of
                // func_110138_aP, rounded and at least 1, is used instead.
                int maxBody = readPlayerMaxBody(player);
                if (maxBody <= 0) { try { maxBody = Math.max(1, Math.round(player.func_110138_aP())); } catch (Throwable ignored) {} }
                int ampVal = amplifier;
                // An amplifier of zero or below clears any shield instead of adding points, and
                // the client still gets the cleared value. The instance itself was already added
                // to byPlayer above.
                if (ampVal <= 0) {
                    lifeShieldMap.remove(puid);
                    sendShieldUpdate(puid, player);
                } else {
                    // Amplifier is a percent of max body clamped to 1..100. Example: maxBody 2500,
                    // amp 30 gives frac 0.3 and 750 points; maxBody 1, amp 1 rounds 0.01 to 0,
                    // which the next line raises to 1.
                    if (ampVal > 100) ampVal = 100;
                    if (ampVal < 1) ampVal = 1;
                    float frac = ampVal / 100.0f;
                    int shieldUnits = Math.max(0, Math.round(maxBody * frac));
                    if (shieldUnits <= 0 && frac > 0f) shieldUnits = 1;
                    // put replaces, rather than adds to, any points left from an earlier shield.
                    lifeShieldMap.put(puid, shieldUnits);
                    sendShieldUpdate(puid, player);
                }
            } catch (Throwable ignored) {}
        }
        // Every LIFE_STEAL add restarts the window with a new generation and empty healed ids,
        // even when one is already active.
        if (type == RNEffectType.LIFE_STEAL) {
            startLifeStealState(player);
        }
    }
    /**
     * Stores the current body as the baseline for the next drain: applyChakraDrainFromDamage
     * subtracts the body it reads then from this value. Read failures leave the old snapshot in
     * place.
     */
    public void updateLastBodySnapshot(EntityPlayerMP player) {
        if (player == null) return;
        try {
            int body = readPlayerBody(player);
            lastBodyMap.put(player.func_110124_au(), body);
        } catch (Throwable ignored) {}
    }
    /**
     * With suppress true, for each listed class that loads it calls static DashKi and TurboMode
     * with false, then sets static boolean fields whose lowercase names contain a boolKey to false
     * and numeric fields whose lowercase name equals a numKey to 0. With suppress false it only
     * clears static primitive boolean fields whose names contain request-like words; it does not
     * restore what suppression changed. Every failure is swallowed, so a missing class or member
     * just skips that step.
     */
    public void setJinRyuuTurboSuppressed(EntityPlayerMP player, boolean suppress) {
        try {
            String[] possibleClasses = new String[] {
                    "JinRyuu.DragonBC.common.DBCKiTech",
                    "JinRyuu.DragonBC.DBCKiTech",
                    "JinRyuu.JRMCore.DBCKiTech",
                    "JinRyuu.JRMCore.DBCKiTech",
                    "JinRyuu.DragonBC.common.DBCClientTickHandler",
                    "JinRyuu.DragonBC.common.DBCClient"
            };
            // boolKeys match as substrings of the lowercase field name, so a key such as float
            // hits any boolean whose name contains it; numKeys below must equal the whole name.
            String[] boolKeys = new String[] { "turbo", "turb", "dash", "float", "flying", "sprint", "sprinting", "issprinting", "isprint" };
            String[] numKeys = new String[] { "forw", "forward", "forwards", "speed", "time", "sec", "floattime", "float_time" };
            for (String className : possibleClasses) {
                try {
                    // Both the duplicated class name and any class that fails to load are handled
                    // by the catches below, so the loop just moves on.
                    Class<?> cls = Class.forName(className);
                    if (cls == null) continue;
                    if (suppress) {
                        try {
                            // Static calls with a null target; an instance method or a different
                            // signature throws and is skipped.
                            Method m = cls.getMethod("DashKi", boolean.class);
                            try { m.invoke(null, false); } catch (Throwable ignored) {}
                        } catch (Throwable ignored) {}
                        try {
                            Method m2 = cls.getMethod("TurboMode", boolean.class);
                            try { m2.invoke(null, false); } catch (Throwable ignored) {}
                        } catch (Throwable ignored) {}
                        try {
                            Method m3 = cls.getMethod("DashKi", boolean.class);
                            try { m3.invoke(null, false); } catch (Throwable ignored) {}
                        } catch (Throwable ignored) {}
                        try {
                            Field[] fields = cls.getDeclaredFields();
                            for (Field f : fields) {
                                try {
                                    // Fields are read and set with a null target, so only static
                                    // ones take the value; instance fields throw into the inner
                                    // catch and are passed over.
                                    f.setAccessible(true);
                                    String name = f.getName().toLowerCase();
                                    for (String keyName : boolKeys) {
                                        if (name.contains(keyName) && (f.getType() == boolean.class || f.getType() == Boolean.class)) {
                                            try { f.set(null, false); } catch (Throwable ignored) {}
                                            // One matching key is enough for a boolean field; the
                                            // break stops it from being set again for the next
                                            // key.
                                            break;
                                        }
                                    }
                                    // Numeric fields of types other than int, long, float or
                                    // double match a key but are left unchanged.
                                    for (String numKey : numKeys) {
                                        if (name.equals(numKey)) {
                                            Class<?> fieldType = f.getType();
                                            try {
                                                if (fieldType == int.class) f.setInt(null, 0);
                                                else if (fieldType == long.class) f.setLong(null, 0L);
                                                else if (fieldType == float.class) f.setFloat(null, 0f);
                                                else if (fieldType == double.class) f.setDouble(null, 0.0);
                                            } catch (Throwable ignored) {}
                                            break;
                                        }
                                    }
                                } catch (Throwable ignored) {}
                            }
                        } catch (Throwable ignored) {}
                    } else {
                        Field[] fields = cls.getDeclaredFields();
                        for (Field f : fields) {
                            try {
                                f.setAccessible(true);
                                String name = f.getName().toLowerCase();
                                // Only primitive booleans here, unlike the suppress branch, which
                                // also accepts Boolean fields.
                                if ((f.getType() == boolean.class) && (name.contains("request") || name.contains("req") || name.contains("try") || name.contains("onrequest"))) {
                                    try { f.setBoolean(null, false); } catch (Throwable ignored) {}
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                } catch (ClassNotFoundException ignored) {
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
        }
    }
    /**
     * Stores value as the player's energy through the first route whose effect readPlayerEnergy
     * confirms: static set or put methods on the helper classes with (int, player, key), (int,
     * key, player), (player, key, int), (int, key) or a lone int; then byte setters when value
     * fits a byte; then the helper's nbt(Entity) compound; then the player's own entity data. A
     * route that runs but does not read back as value falls through, so several stores may be
     * written on the way.
     */
    private void writePlayerEnergy(EntityPlayerMP player, int value) {
        if (player == null) return;
        String[] classNames = new String[] {
                "JinRyuu.JRMCore.JRMCoreH",
                "JRMCoreH"
        };
        String[] candidateKeys = new String[] {
                "jrmcEnrgy","curEnergy","jrmcEnergy","jrmcKi","curKi","energy","enrgy","curEn","curEnrgy","jrmcE"
        };
        // A throw inside readPlayerEnergy becomes -1. readPlayerEnergy itself returns 0 when
        // nothing is readable, so a write of 0 reads back as matched in that case.
        java.util.function.Supplier<Integer> readBack = () -> {
            try { return readPlayerEnergy(player); } catch (Throwable ignored) { return -1; }
        };
        for (String clsName : classNames) {
            try {
                Class<?> cls = Class.forName(clsName);
                for (Method m : cls.getMethods()) {
                    String mn = m.getName().toLowerCase();
                    // Any public method whose lowercase name contains set or put is a candidate;
                    // the parameter shapes below do the real filtering.
                    if (!(mn.contains("set") || mn.contains("put"))) continue;
                    Class<?>[] ps = m.getParameterTypes();
                    try {
                        boolean invoked = false;
                        // Only the first key whose call does not throw is used for a method; the
                        // read-back after the branch then decides whether to stop or try the next
                        // method.
                        if (ps.length == 3 && ps[0] == int.class && EntityPlayer.class.isAssignableFrom(ps[1]) && ps[2] == String.class) {
                            for (String key : candidateKeys) {
                                try {
                                    m.invoke(null, value, player, key);
                                    invoked = true;
                                    break;
                                } catch (Throwable ignored) {}
                            }
                        } else if (ps.length == 3 && ps[0] == int.class && ps[1] == String.class && EntityPlayer.class.isAssignableFrom(ps[2])) {
                            for (String key : candidateKeys) {
                                try {
                                    m.invoke(null, value, key, player);
                                    invoked = true;
                                    break;
                                } catch (Throwable ignored) {}
                            }
                        } else if (ps.length == 3 && EntityPlayer.class.isAssignableFrom(ps[0]) && ps[2] == int.class && ps[1] == String.class) {
                            for (String key : candidateKeys) {
                                try {
                                    m.invoke(null, player, key, value);
                                    invoked = true;
                                    break;
                                } catch (Throwable ignored) {}
                            }
                        } else if (ps.length == 2 && ps[0] == int.class && ps[1] == String.class) {
                            for (String key : candidateKeys) {
                                try {
                                    m.invoke(null, value, key);
                                    invoked = true;
                                    break;
                                } catch (Throwable ignored) {}
                            }
                        } else if (ps.length == 1 && ps[0] == int.class && (mn.contains("enrgy") || mn.contains("energy"))) { // no key: only an energy setter
                            try { m.invoke(null, value); invoked = true; } catch (Throwable ignored) {}
                        }
                        // On a mismatch the loop continues with the next method rather than
                        // returning, so the order of getMethods decides which setters run.
                        if (invoked) {
                            int after = readBack.get();
                            if (after == value) return;
                        }
                    } catch (Throwable t) {
                    }
                }
                // Byte setters run only for values in -128..127 and only with the first candidate
                // key. Example: 100 is tried here, 200 skips straight to the nbt route.
                for (Method m : cls.getMethods()) {
                    String mn = m.getName().toLowerCase();
                    if (!(mn.contains("setbyte") || mn.equals("setb") || mn.contains("setbyt"))) continue;
                    Class<?>[] ps = m.getParameterTypes();
                    if (value >= -128 && value <= 127) {
                        try {
                            byte vb = (byte) value;
                            boolean invoked = false;
                            if (ps.length == 3 && ps[0] == byte.class && EntityPlayer.class.isAssignableFrom(ps[1]) && ps[2] == String.class) {
                                m.invoke(null, vb, player, candidateKeys[0]); invoked = true;
                            } else if (ps.length == 3 && ps[0] == byte.class && ps[1] == String.class && EntityPlayer.class.isAssignableFrom(ps[2])) {
                                m.invoke(null, vb, candidateKeys[0], player); invoked = true;
                            } else if (ps.length == 2 && ps[0] == byte.class && ps[1] == String.class) {
                                m.invoke(null, vb, candidateKeys[0]); invoked = true;
                            } else if (ps.length == 1 && ps[0] == byte.class && (mn.contains("enrgy") || mn.contains("energy"))) {
                                m.invoke(null, vb); invoked = true;
                            }
                            if (invoked) {
                                int after = readBack.get();
                                if (after == value) return;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
                // Writes each key in turn into the compound from the helper's nbt(Entity),
                // checking the read-back after each; keys written before a match stay written.
                try {
                    Method nbtMethod = cls.getMethod("nbt", Entity.class);
                    Object nbtObj = nbtMethod.invoke(null, player);
                    if (nbtObj != null) {
                        Class<?> nbtCls = nbtObj.getClass();
                        for (String key : candidateKeys) {
                            try {
                                Method setInt = null;
                                try { setInt = nbtCls.getMethod("setInteger", String.class, int.class); } catch (Throwable ignored) {}
                                if (setInt != null) {
                                    setInt.invoke(nbtObj, key, value);
                                    int after = readBack.get();
                                    if (after == value) return;
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable ignored) {}
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable ignored) {}
        }
        // Last resort: the player's persistent entity data, with the same write-then-check per
        // key. If no key reads back, the method returns having written all of them.
        try {
            NBTTagCompound nbt = player.getEntityData();
            if (nbt != null) {
                for (String key : candidateKeys) {
                    try {
                        nbt.func_74768_a(key, value);
                        int after = readPlayerEnergy(player);
                        if (after == value) return;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }
    /**
     * Advances the player's effects by one call: decrements every instance, drops expired ones,
     * takes the strongest live slow, then either removes the slow modifier and restores saved
     * flight and sprint flags, or suppresses movement and applies the modifier. Durations count
     * calls, so one call per player per tick keeps them in ticks.
     */
    public void tickForPlayer(EntityPlayerMP player) {
        if (player == null) return;
        UUID puid = player.func_110124_au();
        List<ServerEffectInstance> list = byPlayer.get(puid);
        // No effects: cleanupModifierIfNoEffects undoes anything a previous slow or shield left
        // and also drops the pending heal entries, so the following
        // processPendingLifeStealForPlayer finds nothing unless one was queued in between. The
        // suppression release below runs its reflective scan on each such tick.
        if (list == null || list.isEmpty()) {
            cleanupModifierIfNoEffects(player, puid);
            try { setJinRyuuTurboSuppressed(player, false); } catch (Throwable ignored) {}
            processPendingLifeStealForPlayer(player);
            return;
        }
        Iterator<ServerEffectInstance> it = list.iterator();
        // Strongest live slow this tick; slows do not stack. 0 means none, which selects the
        // restore path.
        float highestSlowPercent = 0.0f;
        boolean removedLifeStealInstance = false;

        while (it.hasNext()) {
            ServerEffectInstance inst = it.next();
            // Decrement comes first, so an effect added with N ticks counts as live on N-1 calls
            // and is removed on the Nth; a duration of 0 or less expires on the first call.
            inst.remainingTicks--;
            if (inst.remainingTicks <= 0) {
                // Expiry of any shield instance clears the points, even if another shield instance
                // still has time left.
                if (inst.type == RNEffectType.LIFE_SHIELD) {
                    try {
                        lifeShieldMap.remove(puid);
                        sendShieldUpdate(puid, player);
                    } catch (Throwable ignored) {}
                }
                if (inst.type == RNEffectType.LIFE_STEAL) {
                    // Only noted here; the heal window is closed after the loop once the remaining
                    // instances have been checked.
                    removedLifeStealInstance = true;
                }
                it.remove();
            } else {
                if (inst.type == RNEffectType.SLOW_PROGRESSIVE) {
                    double curPercent = computeSlowPercent(inst);
                    // Expired instances were removed before this branch, so only live slows
                    // compete for the maximum.
                    if ((float) curPercent > highestSlowPercent) highestSlowPercent = (float) curPercent;
                }
            }
        }
        // The window ends only when no LIFE_STEAL instance with time left remains. byPlayer.get
        // returns the same list the iterator just edited, so the removed instances are already
        // gone.
        if (removedLifeStealInstance) {
            boolean stillHasLifeSteal = false;
            List<ServerEffectInstance> after = byPlayer.get(puid);
            if (after != null) {
                for (ServerEffectInstance si : after) {
                    if (si != null && si.type == RNEffectType.LIFE_STEAL && si.remainingTicks > 0) {
                        stillHasLifeSteal = true;
                        break;
                    }
                }
            }
            if (!stillHasLifeSteal) {
                endLifeStealState(player);
            } 
        }
        // Without the attribute instance no modifier can be managed, so flight and sprint stay as
        // they are for this call, and an emptied list is still dropped.
        IAttributeInstance attr = player.func_110148_a(SharedMonsterAttributes.field_111263_d);
        if (attr == null) {
            if (list.isEmpty()) {
                byPlayer.remove(puid);
            }
            processPendingLifeStealForPlayer(player);
            return;
        }
        UUID modUUID = getPlayerSlowUUID(puid);
        // A strongest slow of effectively zero takes the restore path; a slow still in its first
        // ramp step computes as 0, so during that step nothing is suppressed.
        if (highestSlowPercent <= 1e-5f) {
            // Looked up by the fixed per-player UUID, so this finds the modifier applied on
            // earlier slowed ticks.
            AttributeModifier existing = attr.func_111127_a(modUUID);
            if (existing != null) {
                try {
                    attr.func_111124_b(existing);
                    if (DEBUG_LOG) System.out.println("[ServerManager] removed slow modifier uid=" + modUUID);
                } catch (Throwable t) {
                    if (DEBUG_LOG) System.out.println("[ServerManager] failed to remove slow modifier: " + t);
                }
            }
            try {
                // Restore only when flags were saved, meaning an earlier slowed tick turned flight
                // off; the abilities packet pushes the restored flags to the client.
                if (savedAllowFlying.containsKey(puid)) {
                    // Both maps are written together, so savedIsFlying has a value whenever
                    // savedAllowFlying does; a missing one would throw on unboxing into the catch.
                    boolean prevAllow = savedAllowFlying.remove(puid);
                    boolean prevIsFlying = savedIsFlying.remove(puid);

                    player.field_71075_bZ.field_75101_c = prevAllow;
                    player.field_71075_bZ.field_75100_b = prevIsFlying;
                    try {
                        S39PacketPlayerAbilities abilPkt = new S39PacketPlayerAbilities(player.field_71075_bZ);
                        player.field_71135_a.func_147359_a(abilPkt);
                    } catch (Throwable ignored) {}

                    if (DEBUG_LOG) System.out.println("[ServerManager] restored flight state for " + puid + " -> allow=" + prevAllow + " flying=" + prevIsFlying);
                }
            } catch (Throwable t) {
                if (DEBUG_LOG) System.out.println("[ServerManager] failed to restore flight state: " + t);
            }
            try {
                if (savedSprinting.containsKey(puid)) {
                    boolean prevSprint = savedSprinting.remove(puid);
                    player.func_70031_b(prevSprint);
                }
            } catch (Throwable ignored) {}

            // The entry goes once the last effect expired; a non-empty list with only non-slow
            // effects stays.
            if (list.isEmpty()) byPlayer.remove(puid);
            // Releases movement suppression on every call that takes this path.
            try { setJinRyuuTurboSuppressed(player, false); } catch (Throwable ignored) {}
            processPendingLifeStealForPlayer(player);
            return;
        }
        // Negative amount so the modifier takes speed away. Example: a strongest slow of 0.45
        // gives -0.45.
        double amount = -highestSlowPercent; 
        try {
            // Re-run on every slowed call, so movement toggles turned on in between are set off
            // again.
            setJinRyuuTurboSuppressed(player, true);
        } catch (Throwable ignored) {}
        try {
            // Flags are saved and flight is turned off only on the first slowed call; later calls
            // skip this block, so the saved originals are not overwritten with the disabled
            // values.
            if (!savedAllowFlying.containsKey(puid)) {
                savedAllowFlying.put(puid, player.field_71075_bZ.field_75101_c);
                savedIsFlying.put(puid, player.field_71075_bZ.field_75100_b);

                player.field_71075_bZ.field_75100_b = false;
                player.field_71075_bZ.field_75101_c = false;
                try {
                    S39PacketPlayerAbilities abilPkt = new S39PacketPlayerAbilities(player.field_71075_bZ);
                    player.field_71135_a.func_147359_a(abilPkt);
                } catch (Throwable ignored) {}

                if (DEBUG_LOG) System.out.println("[ServerManager] disabled flight for " + puid + " (allow saved)");
            }
        } catch (Throwable t) {
            if (DEBUG_LOG) System.out.println("[ServerManager] failed to disable flight: " + t);
        }
        try {
            // Sprint is saved once, like flight, but unlike flight it is forced off on every
            // slowed call.
            if (!savedSprinting.containsKey(puid)) {
                savedSprinting.put(puid, player.func_70051_ag());
            }
            boolean pktSent = false;
            // The packet result is only used for the debug line; the local sprint flag is cleared
            // either way.
            try { pktSent = trySendStopSprintingPacket(player); } catch (Throwable ignored) { pktSent = false; }
            if (player.func_70051_ag()) player.func_70031_b(false);
            if (DEBUG_LOG && pktSent) System.out.println("[ServerManager] attempted sprint-stop packet for " + puid);
        } catch (Throwable ignored) {}
        // A modifier with a different amount is removed so the new one can take the same UUID. One
        // with the same amount stays, and any exception from adding it again below is caught.
        AttributeModifier existing = attr.func_111127_a(modUUID);
        if (existing != null && !(Math.abs(existing.func_111164_d() - amount) < 1e-6)) {
            try { attr.func_111124_b(existing); } catch (Throwable ignored) {}
        }
        AttributeModifier mod;
        // Constructor fallbacks: the (UUID, name, amount, operation) form first, and on
        // NoSuchMethodError the other two signatures. If all fail the method returns here, before
        // the pending heal is processed for this call.
        try {
            mod = new AttributeModifier(modUUID, "RalreVel:Slow", amount, 2);
        } catch (NoSuchMethodError nsme) {
            try {
                mod = new AttributeModifier(modUUID.toString(), amount, 1);
            } catch (Throwable t2) {
                try {
                    mod = new AttributeModifier("RalreVel:Slow", amount, 1);
                } catch (Throwable t3) {
                    if (DEBUG_LOG) System.out.println("[ServerManager] failed to construct AttributeModifier: " + t3);
                    return;
                }
            }
        } catch (Throwable t) {
            if (DEBUG_LOG) System.out.println("[ServerManager] failed to construct AttributeModifier: " + t);
            return;
        }
        try {
            attr.func_111121_a(mod);
            if (DEBUG_LOG) System.out.println("[ServerManager] applied slow modifier uid=" + modUUID + " amount=" + amount + " -> " + -amount);
        } catch (Throwable t) {
            if (DEBUG_LOG) System.out.println("[ServerManager] failed to apply modifier: " + t);
        }
        // Settles a queued heal after the effect work for this call is done.
        processPendingLifeStealForPlayer(player);
    }
    /**
     * Returns 1 minus the strongest SLOW_PROGRESSIVE percent, or 1 when there is none. Example:
     * slows at 0.25 and 0.5 give 0.5. It reaches 0 when a slow with amplifier 10 or more hits its
     * cap.
     */
    public float getMovementMultiplier(EntityPlayerMP player) {
        if (player == null) return 1.0f;
        UUID puid = player.func_110124_au();
        List<ServerEffectInstance> list = byPlayer.get(puid);
        if (list == null || list.isEmpty()) return 1.0f;
        float worst = 1.0f;
        for (ServerEffectInstance inst : list) {
            if (inst.type != RNEffectType.SLOW_PROGRESSIVE) continue;
            float pct = (float) computeSlowPercent(inst);
            float mul = 1.0f - pct;
            if (mul < worst) worst = mul;
        }
        return worst;
    }
    /**
     * Strongest CHAKRA_DRAIN amplifier with time left, as a fraction clamped to 0.01..1, or 0 when
     * none. Example: amplifiers 20 and 150 give 150, clamped to 100, so 1.0.
     */
    public float getChakraDrainFraction(EntityPlayerMP player) {
        if (player == null) return 0f;
        UUID puid = player.func_110124_au();
        List<ServerEffectInstance> list = byPlayer.get(puid);
        if (list == null || list.isEmpty()) return 0f;
        int bestAmp = 0;
        for (ServerEffectInstance inst : list) {
            if (inst.type != RNEffectType.CHAKRA_DRAIN) continue;
            if (inst.remainingTicks <= 0) continue;
            if (inst.amplifier > bestAmp) bestAmp = inst.amplifier;
        }
        if (bestAmp <= 0) return 0f;
        int amp = Math.max(1, Math.min(100, bestAmp));
        float frac = amp / 100.0f;
        if (frac > 1.0f) frac = 1.0f;
        return frac;
    }
    /**
     * Same rule as the drain fraction for LIFE_STEAL instances, also skipping null entries.
     */
    public float getLifeStealFraction(EntityPlayerMP player) {
        if (player == null) return 0f;
        UUID puid = player.func_110124_au();
        List<ServerEffectInstance> list = byPlayer.get(puid);
        if (list == null || list.isEmpty()) return 0f;
        int bestLifeAmp = 0;
        for (ServerEffectInstance inst : list) {
            if (inst == null) continue;
            if (inst.type != RNEffectType.LIFE_STEAL) continue;
            if (inst.remainingTicks <= 0) continue;
            if (inst.amplifier > bestLifeAmp) bestLifeAmp = inst.amplifier;
        }
        if (bestLifeAmp <= 0) return 0f;
        int amp = Math.max(1, Math.min(100, bestLifeAmp));
        float frac = amp / 100.0f;
        if (frac > 1.0f) frac = 1.0f;
        return frac;
    }
    /**
     * Drains energy by the drain fraction of the damage taken. Damage is the drop from the
     * lastBodyMap snapshot to the current body when positive, otherwise the event damage rounded.
     * Example: snapshot 1000, body now 880, fraction 0.25 gives 120 * 0.25 = 30 energy removed. At
     * 0 energy it also sets the helper's jrmcRelease byte to 0.
     */
    public void applyChakraDrainFromDamage(EntityPlayerMP player, float eventDamage) {
        if (player == null) return;
        float frac = getChakraDrainFraction(player);
        if (frac <= 0f) return;
        int actualDamageUnits = 0;
        try {
            UUID puid = player.func_110124_au();
            int currentBody = readPlayerBody(player);
            Integer lastBody = lastBodyMap.get(puid);
            if (lastBody != null) {
                // A positive drop means the hit already landed on the body; zero, negative or no
                // snapshot falls back to the event value.
                int delta = lastBody.intValue() - currentBody;
                if (delta > 0) actualDamageUnits = delta;
            }
            if (actualDamageUnits <= 0) {
                actualDamageUnits = Math.max(0, Math.round(eventDamage));
            }
            // Math.round rounds half up. Example: 4 units at 0.1 gives 0.4, which rounds to 0, so
            // nothing drains and the snapshot is not moved.
            int toDrain = Math.max(0, Math.round(actualDamageUnits * frac));
            if (toDrain <= 0) return;
            // readPlayerEnergy returns 0 when nothing is readable, in which case newEn is 0 and
            // the release byte is cleared as well.
            int curEn = readPlayerEnergy(player);
            int newEn = curEn - toDrain;
            if (newEn < 0) newEn = 0;
            writePlayerEnergy(player, newEn);
            if (newEn == 0) {
                try {
                    try {
                        // Only the setByte(byte, EntityPlayerMP, String) signature is tried, and
                        // the second class name only when the first fails to load.
                        Class<?> cls = Class.forName("JinRyuu.JRMCore.JRMCoreH");
                        Method setByte = null;
                        try { setByte = cls.getMethod("setByte", byte.class, EntityPlayerMP.class, String.class); } catch (NoSuchMethodException ignored) {}
                        if (setByte != null) {
                            setByte.invoke(null, (byte)0, player, "jrmcRelease");
                        }
                    } catch (ClassNotFoundException cnf) {
                        try {
                            Class<?> cls2 = Class.forName("JRMCoreH");
                            Method m = cls2.getMethod("setByte", byte.class, EntityPlayerMP.class, String.class);
                            m.invoke(null, (byte)0, player, "jrmcRelease");
                        } catch (Throwable ignored) {}
                    } catch (Throwable ignored) {}
                } catch (Throwable ignored) {}
            }
            // The snapshot moves to the current body so the next hit is measured from here and
            // this drop is not counted twice.
            lastBodyMap.put(puid, currentBody);
        } catch (Throwable ignored) {}
    }
    /**
     * Absorbs an incoming hit with shield points. Damage is read from the event through getAmount,
     * then a public amount field, then ammount, and compared with points after rounding up. If the
     * points cover it the event amount is set to 0; otherwise the shield is spent, its instances
     * are removed and the event keeps damage minus points. The client gets the new shield value in
     * both cases.
     */
    public void applyLifeShieldFromEvent(LivingHurtEvent event, EntityPlayerMP player) {
        if (player == null || event == null) return;
        UUID puid = player.func_110124_au();
        try {
            float damage = 0f;
            boolean gotDamage = false;
            try {
                Method gm = ((Object) event).getClass().getMethod("getAmount");
                if (gm != null) {
                    Object val = gm.invoke(event);
                    if (val instanceof Number) { damage = ((Number) val).floatValue(); gotDamage = true; }
                }
            } catch (Throwable ignored) {}
            if (!gotDamage) {
                try {
                    Field f = ((Object) event).getClass().getField("amount");
                    f.setAccessible(true);
                    damage = f.getFloat(event);
                    gotDamage = true;
                } catch (Throwable ignored) {}
            }
            if (!gotDamage) {
                try {
                    Field altField = ((Object) event).getClass().getField("ammount"); 
                    altField.setAccessible(true);
                    damage = altField.getFloat(event);
                    gotDamage = true;
                } catch (Throwable ignored) {}
            }
            if (!gotDamage) {
                if (DEBUG_LOG) System.out.println("[ServerManager] applyLifeShieldFromEvent: couldn't detect damage for player=" + puid + " event=" + event.getClass().getName());
                return;
            }
            // Zero or negative damage leaves the shield untouched.
            if (damage <= 0f) return;
            // Ceil means any fraction costs a whole point: 3.2 damage needs 4 points.
            int dmgUnits = Math.max(0, (int) Math.ceil(damage));
            int shieldUnits = 0;
            try { Integer s = lifeShieldMap.get(puid); if (s != null) shieldUnits = s.intValue(); } catch (Throwable ignored) {}
            if (shieldUnits <= 0) return;
            // Example: 10 points, 3.2 damage gives dmgUnits 4, 6 points left and the event set to
            // 0. Points exactly equal to dmgUnits still block the hit and break the shield.
            if (shieldUnits >= dmgUnits) {
                int newShield = shieldUnits - dmgUnits;
                // A shield spent to zero also removes its instances so they do not linger until
                // their timer ends.
                if (newShield <= 0) {
                    lifeShieldMap.remove(puid);
                    List<ServerEffectInstance> list = byPlayer.get(puid);
                    if (list != null) {
                        Iterator<ServerEffectInstance> it = list.iterator();
                        while (it.hasNext()) { ServerEffectInstance inst = it.next(); if (inst.type == RNEffectType.LIFE_SHIELD) it.remove(); }
                        if (list.isEmpty()) byPlayer.remove(puid);
                    }
                } else {
                    lifeShieldMap.put(puid, newShield);
                }
                try {
                    try {
                        // The field fallbacks run only on NoSuchMethodException, so a setAmount
                        // that exists but throws leaves the amount unchanged.
                        Method sm = ((Object) event).getClass().getMethod("setAmount", float.class);
                        sm.invoke(event, 0f);
                    } catch (NoSuchMethodException nsf) {
                        try {
                            Field f = ((Object) event).getClass().getField("amount");
                            f.setAccessible(true);
                            f.setFloat(event, 0f);
                        } catch (Throwable ignored) {
                            try {
                                Field altField = ((Object) event).getClass().getField("ammount");
                                altField.setAccessible(true);
                                altField.setFloat(event, 0f);
                            } catch (Throwable ignored2) {}
                        }
                    }
                } catch (Throwable ignored) {}
                if (DEBUG_LOG) System.out.println("[ServerManager] event fully blocked for " + puid + " remainingShield=" + Math.max(0, lifeShieldMap.getOrDefault(puid, 0)));
                sendShieldUpdate(puid, player);
                return;
            } else {
                // The unrounded damage minus all remaining points. Example: 5 points against 8.6
                // damage lets 3.6 through.
                float remainingDamageUnits = damage - shieldUnits;
                lifeShieldMap.remove(puid);
                List<ServerEffectInstance> list = byPlayer.get(puid);
                if (list != null) {
                    Iterator<ServerEffectInstance> it = list.iterator();
                    while (it.hasNext()) { ServerEffectInstance inst = it.next(); if (inst.type == RNEffectType.LIFE_SHIELD) it.remove(); }
                    if (list.isEmpty()) byPlayer.remove(puid);
                }
                float newDamage = (float) remainingDamageUnits;
                try {
                    try {
                        Method sm = ((Object) event).getClass().getMethod("setAmount", float.class);
                        sm.invoke(event, newDamage);
                    } catch (NoSuchMethodException nsf) {
                        try {
                            Field f = ((Object) event).getClass().getField("amount");
                            f.setAccessible(true);
                            f.setFloat(event, newDamage);
                        } catch (Throwable ignored) {
                            try {
                                Field altField = ((Object) event).getClass().getField("ammount");
                                altField.setAccessible(true);
                                altField.setFloat(event, newDamage);
                            } catch (Throwable ignored2) {}
                        }
                    }
                } catch (Throwable ignored) {}

                if (DEBUG_LOG) System.out.println("[ServerManager] partial absorb for " + puid + " shieldUsed=" + shieldUnits + " newDamage=" + newDamage);
                sendShieldUpdate(puid, player);
                return;
            }
        } catch (Throwable t) {
            if (DEBUG_LOG) System.out.println("[ServerManager] applyLifeShieldFromEvent failed: " + t);
        }
    }
    /**
     * Reads energy from the first source that yields a number: static getter-like methods on the
     * helper classes, called with the player and or each key as their parameters allow; then
     * static fields curEnergy, curEn or curE; then the helper's nbt(Entity) compound per key; then
     * the player's entity data; then a reflected per-player object. Returns 0 when every source
     * fails.
     */
    private int readPlayerEnergy(EntityPlayerMP player) {
        if (player == null) return 0;
        String[] classNames = new String[] {
                "JinRyuu.JRMCore.JRMCoreH",
                "JRMCoreH"
        };
        String[] candidateKeys = new String[] {
                "jrmcEnrgy","curEnergy","jrmcEnergy","jrmcKi","curKi","energy","enrgy","curEn","curEnrgy","jrmcE"
        };
        for (String clsName : classNames) {
            try {
                Class<?> cls = Class.forName(clsName);
                for (Method m : cls.getMethods()) {
                    String mn = m.getName().toLowerCase();
                    // Methods are chosen by name alone, so the first one whose parameters fit and
                    // that returns a Number wins; the order follows getMethods, which is
                    // unspecified.
                    if (!(mn.contains("getint") || mn.contains("getfloat") || mn.contains("getdouble") || mn.equals("get"))) continue;
                    Class<?>[] ps = m.getParameterTypes();
                    // Methods taking no key ignore it, so they are called once per key with the
                    // same arguments.
                    for (String key : candidateKeys) {
                        try {
                            Object v = null;
                            if (ps.length == 2 && ps[0].isAssignableFrom(player.getClass()) && ps[1] == String.class) {
                                v = m.invoke(null, player, key);
                            } else if (ps.length == 2 && ps[0] == String.class && ps[1].isAssignableFrom(player.getClass())) {
                                v = m.invoke(null, key, player);
                            } else if (ps.length == 1 && ps[0].isAssignableFrom(player.getClass())) {
                                v = m.invoke(null, player);
                            } else if (ps.length == 1 && ps[0] == String.class) {
                                v = m.invoke(null, key);
                            } else if (ps.length == 0) {
                                v = m.invoke(null);
                            }
                            if (v instanceof Number) {
                                int val = ((Number) v).intValue();
                                return val;
                            }
                        } catch (IllegalArgumentException ignore) {
                        } catch (Throwable ex) {
                            if (DEBUG_LOG) System.out.println("[ServerManager] readPlayerEnergy: method invocation failed for " + m + " with key=" + key + " exc=" + ex);
                        }
                    }
                }
                // These fields are read with a null target, so they are static and give the same
                // value for every player.
                try {
                    Field f = null;
                    try { f = cls.getField("curEnergy"); } catch (Throwable ignored) {}
                    if (f == null) try { f = cls.getField("curEn"); } catch (Throwable ignored) {}
                    if (f == null) try { f = cls.getField("curE"); } catch (Throwable ignored) {}
                    if (f != null) {
                        f.setAccessible(true);
                        Object fv = f.get(null);
                        if (fv instanceof Number) {
                            int val = ((Number) fv).intValue();
                            return val;
                        }
                    }
                } catch (Throwable ignored) {}
                try {
                    Method nbtMethod = cls.getMethod("nbt", Entity.class);
                    Object nbtObj = nbtMethod.invoke(null, player);
                    if (nbtObj != null) {
                        Class<?> nbtCls = nbtObj.getClass();
                        for (String key : candidateKeys) {
                            try {
                                // getInteger is tried before getDouble for each key, and any
                                // Number returned ends the search, so the first key whose call
                                // returns a Number decides the result.
                                try {
                                    Method gi = nbtCls.getMethod("getInteger", String.class);
                                    Object val = gi.invoke(nbtObj, key);
                                    if (val instanceof Number) {
                                        int v = ((Number) val).intValue();
                                        return v;
                                    }
                                } catch (Throwable ignoreThis) {}
                                try {
                                    Method gd = nbtCls.getMethod("getDouble", String.class);
                                    Object doubleVal = gd.invoke(nbtObj, key);
                                    if (doubleVal instanceof Number) {
                                        int rounded = (int) Math.round(((Number) doubleVal).doubleValue());
                                        return rounded;
                                    }
                                } catch (Throwable ignoreThis) {}
                            } catch (Throwable ignore) {}
                        }
                    }
                } catch (Throwable ignored) {}
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable ignored) {}
        }
        try {
            NBTTagCompound nbt = player.getEntityData();
            if (nbt != null) {
                for (String key : candidateKeys) {
                    try {
                        // Only keys present in the entity data are read, as int first, then as a
                        // rounded double, then as a string parsed to int.
                        if (nbt.func_74764_b(key)) {
                            try {
                                int v = nbt.func_74762_e(key);
                                return v;
                            } catch (Throwable t) {
                                try {
                                    double d = nbt.func_74769_h(key);
                                    int vv = (int) Math.round(d);
                                    return vv;
                                } catch (Throwable t2) {
                                    try {
                                        String s = nbt.func_74779_i(key);
                                        if (s != null && s.length() > 0) {
                                            int parsed = Integer.parseInt(s);
                                            return parsed;
                                        }
                                    } catch (Throwable ignored) {}
                                }
                            }
                        }
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable ignored) {}
        // A per-player object from a static get(EntityPlayer). Its first declared numeric field
        // whose lowercase name contains en, energy, ki or cur is returned, so any name containing
        // en anywhere also counts; getters matching the same words come next.
        try {
            Class<?> extCls = null;
            try { extCls = Class.forName("JinRyuu.JRMCore.ExtendedPlayer"); } catch (Throwable ignored) {}
            if (extCls == null) try { extCls = Class.forName("ExtendedPlayer"); } catch (Throwable ignored2) {}
            if (extCls != null) {
                try {
                    Method gm = extCls.getMethod("get", EntityPlayer.class);
                    Object inst = gm.invoke(null, player);
                    if (inst != null) {
                        for (Field ff : inst.getClass().getDeclaredFields()) {
                            try {
                                String fname = ff.getName().toLowerCase();
                                if (fname.contains("en") || fname.contains("energy") || fname.contains("ki") || fname.contains("cur")) {
                                    ff.setAccessible(true);
                                    Object fv = ff.get(inst);
                                    if (fv instanceof Number) {
                                        int val = ((Number) fv).intValue();
                                        return val;
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                        for (Method mm : inst.getClass().getMethods()) {
                            String mn = mm.getName().toLowerCase();
                            if (mn.contains("get") && (mn.contains("en") || mn.contains("energy") || mn.contains("ki") || mn.contains("cur"))) {
                                try {
                                    Object v = mm.invoke(inst);
                                    if (v instanceof Number) {
                                        int val = ((Number) v).intValue();
                                        return val;
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                    }
                } catch (Throwable t) {
                    if (DEBUG_LOG) System.out.println("[ServerManager] readPlayerEnergy failed to inspect ExtendedPlayer: " + t);
                }
            }
        } catch (Throwable ignored) {}
        // 0 when nothing matched; callers cannot tell this from a real energy of 0.
        return 0;
    }
    /**
     * Same search order as readPlayerEnergy with the single key jrmcBdy and static field curBody,
     * then per-player fields and getters whose names contain bdy, body or cur, and finally the
     * value of func_110143_aJ, rounded and at least 0.
     */
    private int readPlayerBody(EntityPlayerMP player) {
        if (player == null) return 0;
        String[] classNames = new String[] {
                "JinRyuu.JRMCore.JRMCoreH",
                "JRMCoreH"
        };
        String[] candidateKeys = new String[] {
                "jrmcBdy"
        };
        for (String clsName : classNames) {
            try {
                Class<?> cls = Class.forName(clsName);
                for (Method m : cls.getMethods()) {
                    String mn = m.getName().toLowerCase();
                    if (!(mn.contains("getint") || mn.contains("getfloat") || mn.contains("getdouble") || mn.equals("get"))) continue;
                    Class<?>[] ps = m.getParameterTypes();
                    for (String key : candidateKeys) {
                        try {
                            Object v = null;
                            if (ps.length == 2 && ps[0].isAssignableFrom(player.getClass()) && ps[1] == String.class) {
                                v = m.invoke(null, player, key);
                            } else if (ps.length == 2 && ps[0] == String.class && ps[1].isAssignableFrom(player.getClass())) {
                                v = m.invoke(null, key, player);
                            } else if (ps.length == 1 && ps[0].isAssignableFrom(player.getClass())) {
                                v = m.invoke(null, player);
                            } else if (ps.length == 1 && ps[0] == String.class) {
                                v = m.invoke(null, key);
                            } else if (ps.length == 0) {
                                v = m.invoke(null);
                            }
                            if (v instanceof Number) {
                                int val = ((Number) v).intValue();
                                return val;
                            }
                        } catch (IllegalArgumentException iae) {
                        } catch (Throwable t) {
                            if (DEBUG_LOG) System.out.println("[ServerManager] readPlayerBody: invoking " + m + " for " + key + " failed: " + t);
                        }
                    }
                }
                // Read with a null target, so a static field holding one value for all players.
                try {
                    Field f = cls.getField("curBody");
                    if (f != null) {
                        f.setAccessible(true);
                        Object fv = f.get(null);
                        if (fv instanceof Number) {
                            int val = ((Number) fv).intValue();
                            return val;
                        }
                    }
                } catch (Throwable ignored) {}
                try {
                    Method nbtMethod = cls.getMethod("nbt", Entity.class);
                    Object nbtObj = nbtMethod.invoke(null, player);
                    if (nbtObj != null) {
                        Class<?> nbtCls = nbtObj.getClass();
                        for (String key : candidateKeys) {
                            try {
                                try {
                                    Method gi = nbtCls.getMethod("getInteger", String.class);
                                    Object val = gi.invoke(nbtObj, key);
                                    if (val instanceof Number) {
                                        int v = ((Number) val).intValue();
                                        return v;
                                    }
                                } catch (Throwable ignore) {}
                                try {
                                    Method gd = nbtCls.getMethod("getDouble", String.class);
                                    Object doubleVal = gd.invoke(nbtObj, key);
                                    if (doubleVal instanceof Number) {
                                        int rounded = (int) Math.round(((Number) doubleVal).doubleValue());
                                        return rounded;
                                    }
                                } catch (Throwable ignore) {}
                            } catch (Throwable ignore) {}
                        }
                    }
                } catch (Throwable ignored) {}
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable ignored) {}
        }
        // Present keys are read as int, then as a rounded double, then as a string parsed to int.
        try {
            NBTTagCompound nbt = player.getEntityData();
            if (nbt != null) {
                for (String key : candidateKeys) {
                    try {
                        if (nbt.func_74764_b(key)) {
                            try {
                                int v = nbt.func_74762_e(key);
                                return v;
                            } catch (Throwable t) {
                                try {
                                    double d = nbt.func_74769_h(key);
                                    int vv = (int) Math.round(d);
                                    return vv;
                                } catch (Throwable t2) {
                                    try {
                                        String s = nbt.func_74779_i(key);
                                        if (s != null && s.length() > 0) {
                                            int parsed = Integer.parseInt(s);
                                            return parsed;
                                        }
                                    } catch (Throwable ignored) {}
                                }
                            }
                        }
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable ignored) {}
        try {
            Class<?> extCls = null;
            try { extCls = Class.forName("JinRyuu.JRMCore.ExtendedPlayer"); } catch (Throwable ignored) {}
            if (extCls == null) try { extCls = Class.forName("ExtendedPlayer"); } catch (Throwable ignored2) {}
            if (extCls != null) {
                try {
                    Method gm = extCls.getMethod("get", EntityPlayer.class);
                    Object inst = gm.invoke(null, player);
                    if (inst != null) {
                        for (Field ff : inst.getClass().getDeclaredFields()) {
                            try {
                                String fname = ff.getName().toLowerCase();
                                if (fname.contains("bdy") || fname.contains("body") || fname.contains("cur")) {
                                    ff.setAccessible(true);
                                    Object fv = ff.get(inst);
                                    if (fv instanceof Number) {
                                        int val = ((Number) fv).intValue();
                                        return val;
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                        for (Method mm : inst.getClass().getMethods()) {
                            String mn = mm.getName().toLowerCase();
                            if (mn.contains("get") && (mn.contains("bdy") || mn.contains("body") || mn.contains("cur"))) {
                                try {
                                    Object v = mm.invoke(inst);
                                    if (v instanceof Number) {
                                        int val = ((Number) v).intValue();
                                        return val;
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        // Reached only when no reflected source gave a number.
        try {
            int fallback = Math.round(player.func_110143_aJ());
            return Math.max(0, fallback);
        } catch (Throwable ignored) {}
        return 0;
    }
    /**
     * Writes body and updates the snapshot; writePlayerBodyToJinRyuu already stores the snapshot,
     * so the second put repeats the same value.
     */
    private void writePlayerBody(EntityPlayerMP player, int value) {
        writePlayerBodyToJinRyuu(player, value);
        try { if (player != null) lastBodyMap.put(player.func_110124_au(), value); } catch (Throwable ignored) {}
    }
    /**
     * Writes newBody through the first route that takes it: a static setInt on the helper with
     * (int, player, key) or (int, key, player) and key jrmcBdy; otherwise setBdy, setBody or
     * setJrmcBdy on the per-player object, then its setInt(int, String), then its bdy field. The
     * entity data key jrmcBdy and lastBodyMap are written whichever route succeeded, and no
     * read-back is done.
     */
    private void writePlayerBodyToJinRyuu(EntityPlayerMP player, int newBody) {
        if (player == null) return;
        UUID puid = player.func_110124_au();
        boolean wrote = false;
        try {
            Class<?> cls = null;
            try { cls = Class.forName("JinRyuu.JRMCore.JRMCoreH"); } catch (Throwable ignored) {}
            if (cls == null) try { cls = Class.forName("JRMCoreH"); } catch (Throwable ignored) {}
            if (cls != null) {
                Method[] methods = cls.getMethods();
                for (Method m : methods) {
                    // Only methods named exactly setInt are tried; the first matching shape ends
                    // the loop.
                    if (m.getName().equals("setInt")) {
                        Class<?>[] params = m.getParameterTypes();
                        try {
                            if (params.length == 3 && params[0] == int.class && EntityPlayer.class.isAssignableFrom(params[1]) && params[2] == String.class) {
                                m.invoke(null, newBody, player, "jrmcBdy");
                                wrote = true;
                                if (DEBUG_LOG) System.out.println("[ServerManager] wrote body via setInt(int, player, String) = " + newBody);
                                break;
                            } else if (params.length == 3 && params[0] == int.class && params[1] == String.class && EntityPlayer.class.isAssignableFrom(params[2])) {
                                m.invoke(null, newBody, "jrmcBdy", player);
                                wrote = true;
                                if (DEBUG_LOG) System.out.println("[ServerManager] wrote body via setInt(int, String, player) = " + newBody);
                                break;
                            }
                        } catch (Throwable iv) {
                            if (DEBUG_LOG) System.out.println("[ServerManager] setInt invocation failed for method "+m+": "+iv);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            if (DEBUG_LOG) System.out.println("[ServerManager] JRMCoreH.setInt write attempt failed: " + t);
        }
        if (!wrote) {
            try {
                Class<?> extCls = null;
                try { extCls = Class.forName("JinRyuu.JRMCore.ExtendedPlayer"); } catch (Throwable ignored) {}
                if (extCls == null) try { extCls = Class.forName("ExtendedPlayer"); } catch (Throwable ignored2) {}
                if (extCls != null) {
                    Method getM = null;
                    try { getM = extCls.getMethod("get", EntityPlayer.class); } catch (Throwable ignored) {}
                    Object extInst = null;
                    // get(EntityPlayer) first; get(EntityPlayerMP) is tried only when that lookup
                    // is missing.
                    if (getM != null) extInst = getM.invoke(null, player);
                    else {
                        try {
                            Method m2 = extCls.getMethod("get", EntityPlayerMP.class);
                            extInst = m2.invoke(null, player);
                        } catch (Throwable ignored2) {}
                    }
                    if (extInst != null) {
                        try {
                            Method mset = null;
                            try { mset = extInst.getClass().getMethod("setBdy", int.class); } catch (Throwable ignored) {}
                            if (mset == null) try { mset = extInst.getClass().getMethod("setBody", int.class); } catch (Throwable ignored) {}
                            if (mset == null) try { mset = extInst.getClass().getMethod("setJrmcBdy", int.class); } catch (Throwable ignored) {}
                            if (mset != null) {
                                mset.invoke(extInst, newBody);
                                wrote = true;
                                if (DEBUG_LOG) System.out.println("[ServerManager] wrote body via ext setter = " + newBody);
                            } else {
                                try {
                                    Method setIntMethod = extInst.getClass().getMethod("setInt", int.class, String.class);
                                    setIntMethod.invoke(extInst, newBody, "jrmcBdy");
                                    wrote = true;
                                } catch (Throwable ignored) {}
                            }
                            // The bdy field is a fallback only when no setter on the per-player
                            // object succeeded.
                            if (!wrote) {
                                try {
                                    Field f = extInst.getClass().getDeclaredField("bdy");
                                    f.setAccessible(true);
                                    f.setInt(extInst, newBody);
                                    wrote = true;
                                    if (DEBUG_LOG) System.out.println("[ServerManager] wrote body via ext field 'bdy' = " + newBody);
                                } catch (Throwable ignored) {}
                            }
                        } catch (Throwable e2) {
                            if (DEBUG_LOG) System.out.println("[ServerManager] writing into ExtendedPlayer instance failed: " + e2);
                        }
                    }
                }
            } catch (Throwable e) {
                if (DEBUG_LOG) System.out.println("[ServerManager] writing into ext-player failed: " + e);
            }
        }
        // Written in all cases, so the entity data copy matches newBody even when a reflected
        // route also succeeded.
        try {
            NBTTagCompound nbt = player.getEntityData();
            if (nbt != null) {
                nbt.func_74768_a("jrmcBdy", newBody);
                if (DEBUG_LOG) System.out.println("[ServerManager] wrote body to entity NBT = " + newBody);
            }
        } catch (Throwable e) {
            if (DEBUG_LOG) System.out.println("[ServerManager] writing to entity NBT failed: " + e);
        }
        try {
            lastBodyMap.put(puid, newBody);
        } catch (Throwable ignored) {}
    }
    /**
     * Calls the first public static method whose lowercase name contains sync, send, update or nbt
     * and accepts the player alone, no arguments, or the player plus a key, then stops. Which
     * method runs depends on getMethods order, and one that throws does not stop the scan.
     */
    private void tryTriggerJRMCoreSync(Class<?> jrmClass, EntityPlayerMP player) {
        if (jrmClass == null || player == null) return;
        try {
            for (Method mm : jrmClass.getMethods()) {
                String n = mm.getName().toLowerCase();
                if (n.contains("sync") || n.contains("send") || n.contains("update") || n.contains("nbt")) {
                    Class<?>[] ps = mm.getParameterTypes();
                    try {
                        if (ps.length == 1 && ps[0].isAssignableFrom(player.getClass())) {
                            mm.invoke(null, player);
                            if (DEBUG_LOG) System.out.println("[ServerManager] invoked JRM sync method " + mm.getName());
                            return;
                        } else if (ps.length == 0) {
                            mm.invoke(null);
                            if (DEBUG_LOG) System.out.println("[ServerManager] invoked JRM static sync method " + mm.getName());
                            return;
                        } else if (ps.length == 2 && ps[0].isAssignableFrom(player.getClass())) {
                            try {
                                mm.invoke(null, player, "jrmcBdy");
                                return;
                            } catch (Throwable ignore) {}
                        }
                    } catch (Throwable t) {
                        if (DEBUG_LOG) System.out.println("[ServerManager] tryTriggerJRMCoreSync invocation failed: " + t);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }
    /**
     * Max body, searched in order: the player's entity data under each key (as written, lowercase,
     * uppercase; int then double); static max fields on the helper; the helper's stat method fed
     * with static power, race, class and attribute values; and finally the value of
     * func_110138_aP, rounded and at least 1. Returns 0 only if even that throws.
     */
    private int readPlayerMaxBody(EntityPlayerMP player) {
        if (player == null) return 0;
        // this player's own data first; JRMCoreH's static fields below hold one value for all players
        String[] possibleKeys = new String[] { "jrmcMaxBdy", "jrmcBdyMax", "jrmcMax", "jrmcHPMAX", "jrmcMaxHP", "maxbdy", "maxbody", "maxhp", "maxhpval", "max_health", "maxhealth", "maxBody", "jrmcMaxBody" };
        try {
            NBTTagCompound nbt = player.getEntityData();
            if (nbt != null) {
                for (String key : possibleKeys) {
                    try {
                        if (nbt.func_74764_b(key)) {
                            try { return nbt.func_74762_e(key); } catch (Throwable t) {
                                // The cast truncates a double rather than rounding, so 99.9
                                // becomes 99.
                                try { return (int) nbt.func_74769_h(key); } catch (Throwable ignored) {}
                            }
                        }
                        // Case variants are checked only when they differ from the key as written.
                        String lower = key.toLowerCase();
                        if (!lower.equals(key) && nbt.func_74764_b(lower)) {
                            try { return nbt.func_74762_e(lower); } catch (Throwable t) { try { return (int) nbt.func_74769_h(lower); } catch (Throwable ignored) {} }
                        }
                        String upper = key.toUpperCase();
                        if (!upper.equals(key) && nbt.func_74764_b(upper)) {
                            try { return nbt.func_74762_e(upper); } catch (Throwable t) { try { return (int) nbt.func_74769_h(upper); } catch (Throwable ignored) {} }
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        // Field values are read with a null target, so these are static and not tied to this
        // player.
        String[] classNames = new String[] { "JinRyuu.JRMCore.JRMCoreH", "JRMCoreH" };
        String[] maxFieldNames = new String[] { "maxBody", "maxbody", "maxBdy", "max_bdy", "maxBodyVal" };
        for (String clsName : classNames) {
            try {
                Class<?> cls = Class.forName(clsName);
                for (String fld : maxFieldNames) {
                    try {
                        Field f = cls.getField(fld);
                        f.setAccessible(true);
                        Object v = f.get(null);
                        if (v instanceof Number) return ((Number) v).intValue();
                    } catch (NoSuchFieldException ignored) {
                    } catch (Throwable ignored) {}
                }
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable ignored) {}
        }
        for (String clsName : classNames) {
            try {
                Class<?> cls = Class.forName(clsName);
                Method statMethod = null;
                for (Method m : cls.getDeclaredMethods()) {
                    // The first declared method named stat with at least 7 parameters; each
                    // attempt below passes 8 arguments, so a method with a different count fails
                    // every attempt.
                    if (m.getName().equals("stat") && m.getParameterTypes().length >= 7) { statMethod = m; break; }
                }
                Object pwrObj = null, raceObj = null, clsObj = null, plyrArrObj = null;
                // Static inputs for stat; a missing field leaves its value null and the number
                // below at 0.
                try { Field f = cls.getField("Pwrtyp"); f.setAccessible(true); pwrObj = f.get(null); } catch (Throwable ignored) {}
                try { Field f = cls.getField("Race"); f.setAccessible(true); raceObj = f.get(null); } catch (Throwable ignored) {}
                try { Field f = cls.getField("Class"); f.setAccessible(true); clsObj = f.get(null); } catch (Throwable ignored) {}
                try { Field f = cls.getField("PlyrAttrbts"); f.setAccessible(true); plyrArrObj = f.get(null); } catch (Throwable ignored) {}
                int pwr = 0, rce = 0, clsv = 0, plyrAttr2 = 0;
                // Character fields are taken by their code value.
                try { if (pwrObj instanceof Number) pwr = ((Number) pwrObj).intValue(); else if (pwrObj instanceof Character) pwr = (int) ((Character) pwrObj).charValue(); } catch (Throwable ignored) {}
                try { if (raceObj instanceof Number) rce = ((Number) raceObj).intValue(); else if (raceObj instanceof Character) rce = (int) ((Character) raceObj).charValue(); } catch (Throwable ignored) {}
                try { if (clsObj instanceof Number) clsv = ((Number) clsObj).intValue(); else if (clsObj instanceof Character) clsv = (int) ((Character) clsObj).charValue(); } catch (Throwable ignored) {}
                try {
                    // Index 2 of the static attribute array; a shorter array throws and leaves 0.
                    if (plyrArrObj instanceof int[]) plyrAttr2 = ((int[]) plyrArrObj)[2];
                    else if (plyrArrObj instanceof byte[]) plyrAttr2 = ((byte[]) plyrArrObj)[2];
                    else if (plyrArrObj instanceof short[]) plyrAttr2 = ((short[]) plyrArrObj)[2];
                    else if (plyrArrObj instanceof Object[]) {
                        Object o = ((Object[]) plyrArrObj)[2];
                        if (o instanceof Number) plyrAttr2 = ((Number) o).intValue();
                    }
                } catch (Throwable ignored) {}
                if (statMethod != null) {
                    try {
                        statMethod.setAccessible(true);
                        Object result = null;
                        // Three boxings of the same values: bytes with a double last, all ints,
                        // and bytes with a float last. Reflection can widen a boxed argument but
                        // not narrow it, so the int shape fails on byte parameters and the byte
                        // shapes cover those.
                        Object[][] attempts = new Object[][] {
                                {player, 2, (byte)pwr, 2, plyrAttr2, (byte)rce, (byte)clsv, 0.0},
                                {player, 2, pwr, 2, plyrAttr2, rce, clsv, 0.0},
                                {player, 2, (byte)pwr, 2, plyrAttr2, (byte)rce, (byte)clsv, 0f}
                        };
                        for (Object[] args : attempts) {
                            try {
                                result = statMethod.invoke(null, args);
                                if (result instanceof Number) {
                                    return ((Number) result).intValue();
                                }
                            } catch (IllegalArgumentException ignored) {
                            } catch (Throwable ignored) {}
                        }
                    } catch (Throwable t) { }
                }
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable ignored) {}
        }
        try {
            return Math.max(1, Math.round(player.func_110138_aP()));
        } catch (Throwable ignored) {}
        return 0;
    }
    // Slow grows in steps as the effect ages, capped at amplifier * 10%.
    private double computeSlowPercent(ServerEffectInstance inst) {
        // Example: amplifier 4 caps at 0.4. With 20% of the time elapsed, step = floor(0.20 /
        // 0.15) = 1, giving 1/4 * 0.4 = 0.10; at 70% step is 4 and the full 0.4 applies. Steps
        // change every 15% of the duration, so everything past the fourth boundary runs at the
        // cap, and an amplifier of 10 or more caps at 1.0.
        int total = Math.max(1, inst.totalTicks);
        int elapsed = total - inst.remainingTicks;
        double frac = Math.min(1.0, Math.max(0.0, (double) elapsed / (double) total));
        int steps = 5;
        int amp = Math.max(0, inst.amplifier);
        double maxPercent = amp * 0.1;
        final double MAX_SLOW_FRACTION = 1.0; 
        if (maxPercent > MAX_SLOW_FRACTION) maxPercent = MAX_SLOW_FRACTION;
        int step;
        // Elapsed at or past the full duration always uses the last step.
        if (frac >= 1.0) {
            step = steps - 1; 
        } else {
            step = (int) Math.floor(frac / 0.15);
            if (step < 0) step = 0;
            if (step > steps - 1) step = steps - 1; 
        }
        // Step 0 gives 0, which is why a fresh slow does not yet suppress movement in
        // tickForPlayer.
        double curPercent = (step / (double)(steps - 1)) * maxPercent;
        if (curPercent < 0.0) curPercent = 0.0;
        if (curPercent > MAX_SLOW_FRACTION) curPercent = MAX_SLOW_FRACTION;
        return curPercent;
    }
    /**
     * Loads the entity-action packet class and its action enum by name, picks the stop-sprinting
     * constant (by field name, else a constant whose name contains stop and sprint), builds the
     * packet with the first constructor taking (player, action), (int, action) or (action), and
     * sends it through a reflected sendPacket on the player's connection object. Returns true once
     * a packet is built, even if sending fails, and false when no class or constructor fits.
     */
    private boolean trySendStopSprintingPacket(EntityPlayerMP player) {
        try {
            String pktClassName = "net.minecraft.network.play.server.S0BPacketEntityAction";
            Class<?> pktClass = null;
            try {
                pktClass = Class.forName(pktClassName);
            } catch (Throwable ignore) {
                pktClass = null;
            }
            if (pktClass == null) return false;
            
            Class<?> actionEnum = null;
            // The nested Action enum by binary name first, else the first enum declared inside the
            // packet class.
            try { actionEnum = Class.forName(pktClassName + "$Action"); } catch (Throwable ignored) {}
            if (actionEnum == null) {
                for (Class<?> inner : pktClass.getDeclaredClasses()) {
                    if (inner.isEnum()) { actionEnum = inner; break; }
                }
            }
            Object stopAction = null;
            if (actionEnum != null) {
                try {
                    Field stopField = actionEnum.getDeclaredField("STOP_SPRINTING");
                    stopField.setAccessible(true);
                    stopAction = stopField.get(null);
                } catch (Throwable ignored) {
                    try {
                        Object[] constants = actionEnum.getEnumConstants();
                        if (constants != null) {
                            for (Object c : constants) {
                                String nm = c.toString().toLowerCase();
                                if (nm.contains("stop") && nm.contains("sprint")) { stopAction = c; break; }
                            }
                        }
                    } catch (Throwable ignore) {}
                }
            }
            // Declared constructors are made accessible so non-public ones can also be used.
            Constructor<?>[] ctors = pktClass.getDeclaredConstructors();
            for (Constructor<?> ctor : ctors) {
                try {
                    ctor.setAccessible(true);
                    Class<?>[] params = ctor.getParameterTypes();
                    Object pkt = null;
                    if (params.length == 2 && actionEnum != null && params[0].isAssignableFrom(player.getClass()) && params[1].isAssignableFrom(actionEnum)) {
                        if (stopAction == null) continue;
                        pkt = ctor.newInstance(player, stopAction);
                    } else if (params.length == 2 && params[0] == int.class && params[1].isAssignableFrom(actionEnum)) {
                        if (stopAction == null) continue;
                        pkt = ctor.newInstance(player.func_145782_y(), stopAction);
                    } else if (params.length == 1 && params[0].isAssignableFrom(actionEnum)) {
                        if (stopAction == null) continue;
                        pkt = ctor.newInstance(stopAction);
                    } else {
                        continue;
                    }
                    if (pkt != null) {
                        try {
                            // A sendPacket taking Packet first; otherwise any public one-argument
                            // sendPacket on the connection object.
                            Method sendPacket = player.field_71135_a.getClass().getMethod("sendPacket", Class.forName("net.minecraft.network.Packet"));
                            sendPacket.invoke(player.field_71135_a, pkt);
                            if (DEBUG_LOG) System.out.println("[ServerManager] sent sprint-stop packet: " + pkt.getClass().getName());
                            return true;
                        } catch (NoSuchMethodException nsf) {
                            try {
                                Method[] methods = player.field_71135_a.getClass().getMethods();
                                for (Method mm : methods) {
                                    if (!mm.getName().equals("sendPacket")) continue;
                                    if (mm.getParameterTypes().length != 1) continue;
                                    mm.invoke(player.field_71135_a, pkt);
                                    if (DEBUG_LOG) System.out.println("[ServerManager] sent sprint-stop packet via reflected method: " + pkt.getClass().getName());
                                    return true;
                                }
                            } catch (Throwable ignored) {}
                            if (DEBUG_LOG) System.out.println("[ServerManager] constructed packet but couldn't find sendPacket method: " + pkt.getClass().getName());
                            return true;
                        } catch (Throwable ignored) {
                            return true;
                        }
                    }
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable t) {
            if (DEBUG_LOG) System.out.println("[ServerManager] trySendStopSprintingPacket failed: " + t);
        }
        return false;
    }
    /**
     * Sends the current shield points (0 when none) and max body to that player's client. Max body
     * is re-read through readPlayerMaxBody on every send. Nothing is sent while
     * NetworkHandler.INSTANCE is null.
     */
    private void sendShieldUpdate(UUID puid, EntityPlayerMP player) {
        if (player == null) return;
        try {
            int now = 0;
            try {
                Integer n = lifeShieldMap.get(puid);
                if (n != null) now = n;
            } catch (Throwable ignored) {}
            int max = 0;
            try { max = readPlayerMaxBody(player); } catch (Throwable ignored) {}
            if (NetworkHandler.INSTANCE != null) {
                try {
                    NetworkHandler.INSTANCE.sendTo(new PacketShieldUpdate(now, max), player);
                    if (DEBUG_LOG) System.out.println("[ServerManager] sent shield update to " + puid + " shield=" + now + " max=" + max);
                } catch (Throwable t) {
                    if (DEBUG_LOG) System.out.println("[ServerManager] failed to send shield update: " + t);
                }
            }
        } catch (Throwable t) {
            if (DEBUG_LOG) System.out.println("[ServerManager] sendShieldUpdate wrapper failed: " + t);
        }
    }
    /**
     * Keeps one queued heal per player; a newer call overwrites the time and fallback damage of an
     * unprocessed one, so only the latest hit is kept.
     */
    public void enqueuePendingLifeSteal(UUID puid, float eventDamage) {
        if (puid == null) return;
        synchronized (pendingLifeStealTs) {
            pendingLifeStealTs.put(puid, System.currentTimeMillis());
            pendingLifeStealEventDamage.put(puid, eventDamage);
        }
    }
    /**
     * Settles a queued heal. It prefers the value readLastDamageDealtFromDBC reports; if that is
     * not positive and the entry is at least PENDING_LIFESTEAL_TIMEOUT_MS old, it uses the queued
     * event damage. A positive value heals and clears the entry; otherwise the entry waits and is
     * dropped after 10 s. Example: 5 damage queued, reads of 0 at 1.5 s leave it waiting, and at
     * 2.1 s it heals from 5.
     */
    public void processPendingLifeStealForPlayer(EntityPlayerMP player) {
        if (player == null) return;
        UUID puid = player.func_110124_au();
        Long ts;
        Float fallback;
        synchronized (pendingLifeStealTs) {
            ts = pendingLifeStealTs.get(puid);
            fallback = pendingLifeStealEventDamage.get(puid);
        }
        if (ts == null) return;
        float dbcDamage = 0f;
        try {
            dbcDamage = readLastDamageDealtFromDBC(player);
        } catch (Throwable ignored) {}
        // Age is wall-clock time, not ticks, so the timeouts hold regardless of tick rate.
        long age = System.currentTimeMillis() - ts;
        if ((dbcDamage <= 0f) && age >= PENDING_LIFESTEAL_TIMEOUT_MS && fallback != null && fallback > 0f) {
            dbcDamage = fallback;
            if (DEBUG_LOG) System.out.println("[ServerManager] using fallback event damage for pending lifesteal of " + puid + " dmg=" + dbcDamage + " age=" + age);
        }
        if (dbcDamage > 0f) {
            try {
                // The entry is cleared whether the heal succeeds or throws, so a failing heal is
                // not retried.
                applyLifeStealFromDamage(player, dbcDamage);
            } catch (Throwable ignored) {
                synchronized (pendingLifeStealTs) {
                    pendingLifeStealTs.remove(puid);
                    pendingLifeStealEventDamage.remove(puid);
                }
                return;
            }
            synchronized (pendingLifeStealTs) {
                pendingLifeStealTs.remove(puid);
                pendingLifeStealEventDamage.remove(puid);
            }
            return;
        }
        // Entries with no usable damage are kept until 10 s old, then dropped without healing.
        if (age > 10000L) {
            synchronized (pendingLifeStealTs) {
                pendingLifeStealTs.remove(puid);
                pendingLifeStealEventDamage.remove(puid);
            }
        }
    }
    /**
     * Returns the first non-zero number found for a damage-dealt key: helper getters, then the
     * helper's nbt compound (int, double, float), then the player's entity data as written,
     * lowercase and uppercase, where any present value counts, 0 included. Last, a per-player
     * object's getLastDamageDealt or lastDamageDealt, which may also return 0. 0 means nothing was
     * found.
     */
    public float readLastDamageDealtFromDBC(EntityPlayerMP player) {
        if (player == null) return 0f;
        String[] classNames = new String[] {
                "JinRyuu.JRMCore.JRMCoreH",
                "JRMCoreH"
        };
        String[] candidateKeys = new String[] {
                "jrmcLastDamageDealt",
                "jrmcLastDamage",
                "jrmcLastHitDamage",
                "jrmcLastDamageDealtInt",
                "lastDamageDealt",
                "jrmcLastDmg",
                "jrmcLast",
                "lastDamage"
        };
        for (String clsName : classNames) {
            try {
                Class<?> cls = Class.forName(clsName);
                Method[] methods = cls.getMethods();
                for (Method m : methods) {
                    String mname = m.getName().toLowerCase();
                    if (mname.contains("getint") || mname.contains("getfloat") || mname.contains("getdouble") || mname.equals("get")) {
                        Class<?>[] params = m.getParameterTypes();
                        for (String key : candidateKeys) {
                            try {
                                Object v = null;
                                if (params.length == 2 && params[0].isAssignableFrom(player.getClass()) && params[1] == String.class) {
                                    v = m.invoke(null, player, key);
                                } else if (params.length == 2 && params[0] == String.class && params[1].isAssignableFrom(player.getClass())) {
                                    v = m.invoke(null, key, player);
                                } else if (params.length == 1 && params[0].isAssignableFrom(player.getClass())) {
                                    v = m.invoke(null, player);
                                } else if (params.length == 1 && params[0] == String.class) {
                                    v = m.invoke(null, key);
                                } else if (params.length == 0) {
                                    v = m.invoke(null);
                                }
                                if (v instanceof Number && ((Number) v).floatValue() != 0f) { // 0: key absent, try the next
                                    float val = ((Number) v).floatValue();
                                    if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: read " + val + " via " + m + " key=" + key);
                                    return val;
                                }
                            } catch (IllegalArgumentException ignore) {
                            } catch (Throwable t) {
                                if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: invoking " + m + " key=" + key + " failed: " + t);
                            }
                        }
                    }
                }
                // Per key, getInteger, getDouble and getFloat are tried in turn; a zero result
                // moves on to the next getter and then to the next key.
                try {
                    Method nbtMethod = cls.getMethod("nbt", Entity.class);
                    Object nbt = nbtMethod.invoke(null, player);
                    if (nbt != null) {
                        Class<?> nbtCls = nbt.getClass();
                        for (String key : candidateKeys) {
                            try {
                                Method getInt = nbtCls.getMethod("getInteger", String.class);
                                Object val = getInt.invoke(nbt, key);
                                if (val instanceof Number && ((Number) val).floatValue() != 0f) {
                                    float v = ((Number) val).floatValue();
                                    if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: read " + v + " from nbt key=" + key);
                                    return v;
                                }
                            } catch (Throwable ignore) {}
                            try {
                                Method getD = nbtCls.getMethod("getDouble", String.class);
                                Object doubleVal = getD.invoke(nbt, key);
                                if (doubleVal instanceof Number && ((Number) doubleVal).floatValue() != 0f) {
                                    float dv = ((Number) doubleVal).floatValue();
                                    if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: read " + dv + " from nbt key=" + key);
                                    return dv;
                                }
                            } catch (Throwable ignore) {}
                            try {
                                Method getF = nbtCls.getMethod("getFloat", String.class);
                                Object floatVal = getF.invoke(nbt, key);
                                if (floatVal instanceof Number && ((Number) floatVal).floatValue() != 0f) {
                                    float fv = ((Number) floatVal).floatValue();
                                    if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: read " + fv + " from nbt key=" + key);
                                    return fv;
                                }
                            } catch (Throwable ignore) {}
                        }
                    }
                } catch (Throwable ignore) {}
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable ignored) {}
        }
        // Unlike the steps above, a key that is present returns its value even when it is 0.
        try {
            NBTTagCompound nbt = player.getEntityData();
            if (nbt != null) {
                for (String k : candidateKeys) {
                    try {
                        if (nbt.func_74764_b(k)) {
                            try {
                                int v = nbt.func_74762_e(k);
                                if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: read " + v + " from entity nbt key=" + k);
                                return (float) v;
                            } catch (Throwable t) {
                                try {
                                    double d = nbt.func_74769_h(k);
                                    if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: read " + d + " from entity nbt key=" + k + " (double)");
                                    return (float) d;
                                } catch (Throwable ignore) {}
                            }
                        }
                        String lower = k.toLowerCase();
                        if (!lower.equals(k) && nbt.func_74764_b(lower)) {
                            try {
                                int v = nbt.func_74762_e(lower);
                                if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: read " + v + " from entity nbt key=" + lower);
                                return (float) v;
                            } catch (Throwable t) {
                                try {
                                    double d = nbt.func_74769_h(lower);
                                    if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: read " + d + " from entity nbt key=" + lower + " (double)");
                                    return (float) d;
                                } catch (Throwable ignore) {}
                            }
                        }
                        String upper = k.toUpperCase();
                        if (!upper.equals(k) && nbt.func_74764_b(upper)) {
                            try {
                                int v = nbt.func_74762_e(upper);
                                if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: read " + v + " from entity nbt key=" + upper);
                                return (float) v;
                            } catch (Throwable t) {
                                try {
                                    double d = nbt.func_74769_h(upper);
                                    if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: read " + d + " from entity nbt key=" + upper + " (double)");
                                    return (float) d;
                                } catch (Throwable ignore) {}
                            }
                        }
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable ignored) {}
        try {
            Class<?> extCls = null;
            // Looks up the unqualified name first here, the reverse order of the body and energy
            // readers.
            try { extCls = Class.forName("ExtendedPlayer"); } catch (Throwable ignored) {}
            if (extCls == null) { try { extCls = Class.forName("JinRyuu.JRMCore.ExtendedPlayer"); } catch (Throwable ignored) {} }
            if (extCls == null) return 0f;
            try {
                Method getM = extCls.getMethod("get", EntityPlayer.class);
                Object extInst = getM.invoke(null, player);
                if (extInst == null) return 0f;
                try {
                    Method mLast = extInst.getClass().getMethod("getLastDamageDealt");
                    Object v = mLast.invoke(extInst);
                    if (v instanceof Number) {
                        float f = ((Number) v).floatValue();
                        if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: extInst method yielded " + f);
                        return f;
                    }
                } catch (Throwable ignore) { }
                try {
                    Field f = extInst.getClass().getDeclaredField("lastDamageDealt");
                    f.setAccessible(true);
                    Object fieldValue = f.get(extInst);
                    if (fieldValue instanceof Number) {
                        float fv = ((Number) fieldValue).floatValue();
                        if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: found field lastDamageDealt with value " + fv);
                        return fv;
                    }
                } catch (Throwable ignore) { }
            } catch (Throwable ignore) { }
        } catch (Throwable ignored) { }
        if (DEBUG_LOG) System.out.println("[ServerManager] readLastDamageDealtFromDBC: no candidate found for player=" + player.func_110124_au());
        return 0f;
    }
    /**
     * A server player is handed straight to readLastDamageDealtFromDBC and its value returned,
     * even 0. Other entities are searched through their class chain for a numeric field from
     * fieldNames, then public no-argument methods, then entity data keys as written and lowercase,
     * then readDamageFromProjectile. The first number found wins, zero included, except the
     * projectile step, which must be positive.
     */
    public float readAnyLastDamageCandidates(Entity ent) {
        if (ent == null) return 0f;
        try {
            if (ent instanceof EntityPlayerMP) {
                try {
                    return readLastDamageDealtFromDBC((EntityPlayerMP) ent);
                } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }
        String[] fieldNames = new String[] {
                "lastDamageDealt", "lastDamage", "jrmcLastDamageDealt", "lastDamageDealtInt", "lastDmg", "damage", "dmg"
        };
        String[] methodNames = new String[] {
                "getLastDamageDealt", "getLastDamage", "getDamage", "getDamageAmount", "getDmg"
        };
        try {
            Class<?> cls = ent.getClass();
            for (String fn : fieldNames) {
                try {
                    Field f = null;
                    Class<?> walker = cls;
                    // Walks up superclasses until the field is found or the chain runs out.
                    while (walker != null && f == null) {
                        try { f = walker.getDeclaredField(fn); } catch (Throwable ignoreF) { walker = walker.getSuperclass(); }
                    }
                    if (f != null) {
                        f.setAccessible(true);
                        Object v = f.get(ent);
                        if (v instanceof Number) {
                            return ((Number) v).floatValue();
                        }
                    }
                } catch (Throwable ignoreOne) {}
            }
        } catch (Throwable ignored) {}
        try {
            for (String mn : methodNames) {
                try {
                    // getMethod finds public methods, inherited ones included, with no parameters.
                    Method m = ent.getClass().getMethod(mn);
                    if (m != null) {
                        Object ret = m.invoke(ent);
                        if (ret instanceof Number) return ((Number) ret).floatValue();
                    }
                } catch (Throwable ignoreOne) { }
            }
        } catch (Throwable ignored) {}
        try {
            NBTTagCompound nbt = ent.getEntityData();
            if (nbt != null) {
                for (String k : fieldNames) {
                    try {
                        if (nbt.func_74764_b(k)) {
                            try { return nbt.func_74762_e(k); } catch (Throwable t) {
                                try { return (float) nbt.func_74769_h(k); } catch (Throwable ignored) {}
                            }
                        }
                        String lower = k.toLowerCase();
                        if (!lower.equals(k) && nbt.func_74764_b(lower)) {
                            try { return nbt.func_74762_e(lower); } catch (Throwable t) { try { return (float) nbt.func_74769_h(lower); } catch (Throwable ignored) {} }
                        }
                    } catch (Throwable ignored) {}
                }
                try {
                    if (nbt.func_74764_b("damage")) {
                        try { return nbt.func_74762_e("damage"); } catch (Throwable t) { try { return (float) nbt.func_74769_h("damage"); } catch (Throwable ignored) {} }
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        try {
            // Only a positive projectile value is accepted; otherwise the result is 0.
            float pd = readDamageFromProjectile(ent);
            if (pd > 0f) return pd;
        } catch (Throwable ignored) {}

        return 0f;
    }
    /**
     * Linear search of the server's player list for a matching UUID; null when the server or list
     * is unavailable or no player matches.
     */
    private EntityPlayerMP getPlayerByUUID(UUID puid) {
        try {
            MinecraftServer srv = MinecraftServer.func_71276_C();
            if (srv == null) return null;
            java.util.List players = srv.func_71203_ab().field_72404_b;
            if (players == null) return null;
            for (Object o : players) {
                if (o instanceof EntityPlayerMP) {
                    EntityPlayerMP p = (EntityPlayerMP) o;
                    if (p.func_110124_au() != null && p.func_110124_au().equals(puid)) return p;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }
    /**
     * Reads a declared field damage on the entity's own class, not its superclasses, then dmg only
     * when damage does not exist, then public getters. A damage field that exists but is not
     * numeric falls through to the getters without trying dmg.
     */
    public float readDamageFromProjectile(Entity proj) {
        if (proj == null) return 0f;
        try {
            try {
                Field f = proj.getClass().getDeclaredField("damage");
                f.setAccessible(true);
                Object v = f.get(proj);
                if (v instanceof Number) {
                    float rv = ((Number) v).floatValue();
                    if (DEBUG_LOG) System.out.println("[ServerManager] readDamageFromProjectile: found damage=" + rv + " field on " + proj.getClass().getName());
                    return rv;
                }
            } catch (NoSuchFieldException nsf) {
                Field f2 = null;
                try { f2 = proj.getClass().getDeclaredField("dmg"); } catch (Throwable ignored) {}
                if (f2 != null) {
                    f2.setAccessible(true);
                    Object v2 = f2.get(proj);
                    if (v2 instanceof Number) {
                        float rv2 = ((Number) v2).floatValue();
                        if (DEBUG_LOG) System.out.println("[ServerManager] readDamageFromProjectile: found dmg=" + rv2 + " field");
                        return rv2;
                    }
                }
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            if(DEBUG_LOG) System.out.println("[ServerManager] readDamageFromProjectile reflection failed: " + t);
        }
        try {
            String[] meths = new String[] { "getDamage", "getDamageAmount", "getDmg" };
            for (String mn : meths) {
                try {
                    Method mm = proj.getClass().getMethod(mn);
                    Object o = mm.invoke(proj);
                    if (o instanceof Number) {
                        float dv = ((Number) o).floatValue();
                        if (DEBUG_LOG) System.out.println("[ServerManager] readDamageFromProjectile: method " + mn + " returned " + dv);
                        return dv;
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return 0f;
    }
    /**
     * Creates the player's state on first use, then opens a new window: generation up by one,
     * active, start time now, end cleared, healed ids and queue emptied.
     */
    private void startLifeStealState(EntityPlayerMP player) {
        if (player == null) return;
        UUID puid = player.func_110124_au();
        LifeStealState s = lifeStealStates.get(puid);
        if (s == null) {
            s = new LifeStealState();
            lifeStealStates.put(puid, s);
        }
        long newGen = s.generation + 1L;
        s.generation = newGen;
        s.active = true;
        s.startTs = System.currentTimeMillis();
        s.endTs = 0L;
        s.healedIds.clear();
        s.damageQueue.clear();
    }
    /**
     * Closes the window but keeps the state and its healed ids; a call while already inactive
     * leaves endTs unchanged.
     */
    private void endLifeStealState(EntityPlayerMP player) {
        if (player == null) return;
        UUID puid = player.func_110124_au();
        LifeStealState s = lifeStealStates.get(puid);
        if (s == null) return;
        if (!s.active) return;
        s.active = false;
        s.endTs = System.currentTimeMillis();
    }
    /**
     * Drops the state entirely; in this class only clearPlayer calls it, after which a new
     * LIFE_STEAL add starts again from generation 1.
     */
    private void removeLifeStealStateFully(UUID puid) {
        if (puid == null) return;
        lifeStealStates.remove(puid);
    }
    /**
     * Adds damageId to the player's healed set, creating an inactive state if none exists.
     */
    private void markDamageHealed(UUID puid, int damageId, float dmg, EntityPlayerMP player) {
        if (puid == null) return;
        LifeStealState s = lifeStealStates.get(puid);
        if (s == null) {
            s = new LifeStealState();
            lifeStealStates.put(puid, s);
        }
        s.healedIds.add(damageId);
        if(DEBUG_LOG) System.out.println("[ServerManager] markDamageHealed: id=" + damageId + " for " + puid + " gen=" + s.generation + " healedIds=" + s.healedIds.size());
    }
    private boolean wasDamageHealed(UUID puid, int damageId) {
        if (puid == null) return false;
        LifeStealState s = lifeStealStates.get(puid);
        if (s == null) return false;
        return s.healedIds.contains(damageId);
    }
    /**
     * Heals by the life-steal fraction of dbcDamage, capped to the room below max body. Gates in
     * order: a near-duplicate read within the dedup window, the debounce after the last heal, no
     * active window, no fraction, and a rounded damage or heal of 0. Every exit except the
     * duplicate skip records this value and time as processed. Example: 40 damage at 0.25 gives
     * 10; body 995 of 1000 heals 5.
     */
    public void applyLifeStealFromDamage(EntityPlayerMP player, float dbcDamage) {
        if (player == null) return;
        if (dbcDamage <= 0f) return;
        UUID puid = player.func_110124_au();
        long now = System.currentTimeMillis();
        try {
            Float lastD = lastProcessedDbcDamage.get(puid);
            Long lastT = lastProcessedDbcTime.get(puid);
            // Compares against the last value handled, not the last one healed, so skips of every
            // kind also feed the dedup check.
            if (lastD != null && lastT != null && Math.abs(lastD.floatValue() - dbcDamage) <= DBC_DAMAGE_EPS && (now - lastT.longValue()) < LIFESTEAL_DB_DAMAGE_DEDUP_MS) {
                if (DEBUG_LOG) System.out.println("[ServerManager] applyLifeSteal: skipping duplicate damageRead=" + dbcDamage + " for " + player.func_110124_au() + " (window=" + (LIFESTEAL_DB_DAMAGE_DEDUP_MS) + "ms)");
                return;
            }
        } catch (Throwable ignored) {}
        Long lastApplied = lastLifeStealAppliedAt.get(puid);
        // Example: a heal at t, then another read at t+30 ms is dropped, but its value still
        // becomes the dedup reference.
        if (lastApplied != null && (now - lastApplied) < LIFESTEAL_DEBOUNCE_MS) {
            if (DEBUG_LOG) System.out.println("[ServerManager] applyLifeSteal: skipping heal because last applied "+(now-lastApplied)+"ms ago");
            lastProcessedDbcDamage.put(puid, dbcDamage);
            lastProcessedDbcTime.put(puid, now);
            return;
        }
        try {
            LifeStealState s = lifeStealStates.get(puid);
            if (s == null || !s.active) {
                lastProcessedDbcDamage.put(puid, dbcDamage);
                lastProcessedDbcTime.put(puid, now);
                return;
            }
            // The fraction comes from the live instances, so an active window whose instances have
            // all expired gives 0 here.
            float frac = getLifeStealFraction(player);
            if (frac <= 0f) {
                lastProcessedDbcDamage.put(puid, dbcDamage);
                lastProcessedDbcTime.put(puid, now);
                return;
            }
            int dmgUnits = Math.max(0, Math.round(dbcDamage));
            if (dmgUnits <= 0) {
                lastProcessedDbcDamage.put(puid, dbcDamage);
                lastProcessedDbcTime.put(puid, now);
                return;
            }
            // Example: 7 units at 0.3 gives 2.1, rounded to 2; 1 unit at 0.3 rounds to 0 and heals
            // nothing.
            int toHeal = Math.max(0, Math.round(dmgUnits * frac));
            if (toHeal <= 0) {
                lastProcessedDbcDamage.put(puid, dbcDamage);
                lastProcessedDbcTime.put(puid, now);
                return;
            }
            int damageId = nextDamageId();
            if (wasDamageHealed(puid, damageId)) {
                if (DEBUG_LOG) System.out.println("[ServerManager] applyLifeStealFromDamage: damage id=" + damageId + " already healed, skipping");
                lastProcessedDbcDamage.put(puid, dbcDamage);
                lastProcessedDbcTime.put(puid, now);
                return;
            }
            int curBody = readPlayerBody(player);
            // A max body of 0 or less means unknown, so the heal is not capped.
            int maxBody = readPlayerMaxBody(player);
            int healAmount;
            if (maxBody > 0) {
                int space = Math.max(0, maxBody - curBody);
                healAmount = Math.min(toHeal, space);
            } else {
                healAmount = toHeal;
            }
            // At or above max: no write, but the time and id are recorded as for a heal, so the
            // debounce still applies.
            if (healAmount <= 0) {
                if (DEBUG_LOG) System.out.println("[ServerManager] applyLifeStealFromDamage: computed healAmount <= 0 (maybe at full hp) cur=" + curBody + " max=" + maxBody);
                lastProcessedDbcDamage.put(puid, dbcDamage);
                lastProcessedDbcTime.put(puid, now);
                lastLifeStealAppliedAt.put(puid, now);
                markDamageHealed(puid, damageId, dbcDamage, player);
                return;
            }
            int newBody = curBody + healAmount;
            // The body writer also moves the snapshot; the following put stores the same value, so
            // the drain baseline includes the heal.
            writePlayerBodyToJinRyuu(player, newBody);
            try { lastBodyMap.put(puid, newBody); } catch (Throwable ignored) {}
            if (DEBUG_LOG) System.out.println("[ServerManager] applied lifesteal for " + puid + " dmgRead=" + dbcDamage + " healAmountActual=" + healAmount + " newBody=" + newBody + " gen=" + s.generation + " id=" + damageId);
            lastProcessedDbcDamage.put(puid, dbcDamage);
            lastProcessedDbcTime.put(puid, now);
            lastLifeStealAppliedAt.put(puid, now);
            markDamageHealed(puid, damageId, dbcDamage, player);
        } catch (Throwable t) {
            if (DEBUG_LOG) System.out.println("[ServerManager] applyLifeStealFromDamage failed: " + t);
        }
    }
    /**
     * Undoes what the slow, shield and heal paths may have left: removes the slow modifier,
     * restores saved flight and sprint flags, clears the shield, drops pending heals and the
     * debounce time, closes the heal window and removes the byPlayer entry. It runs on each tick
     * with no effects; the modifier and flag steps act only when something is present, while the
     * shield update is sent on every call.
     */
    private void cleanupModifierIfNoEffects(EntityPlayerMP player, UUID puid) {
        try {
            IAttributeInstance attr = player.func_110148_a(SharedMonsterAttributes.field_111263_d);
            if (attr != null) {
                UUID modUUID = getPlayerSlowUUID(puid);
                AttributeModifier existing = attr.func_111127_a(modUUID);
                if (existing != null) {
                    try {
                        attr.func_111124_b(existing);
                        if (DEBUG_LOG) System.out.println("[ServerManager] cleanup removed half-applied modifier for " + puid);
                    } catch (Throwable t) {
                        if (DEBUG_LOG) System.out.println("[ServerManager] cleanup failed to remove modifier: " + t);
                    }
                }
            }
        } catch (Throwable ignored) {}
        try {
            if (savedAllowFlying.containsKey(puid)) {
                boolean prevAllow = savedAllowFlying.remove(puid);
                boolean prevIsFlying = savedIsFlying.remove(puid);
                player.field_71075_bZ.field_75101_c = prevAllow;
                player.field_71075_bZ.field_75100_b = prevIsFlying;
                try {
                    S39PacketPlayerAbilities abilPkt = new S39PacketPlayerAbilities(player.field_71075_bZ);
                    player.field_71135_a.func_147359_a(abilPkt);
                } catch (Throwable ignored2) {}
                if (DEBUG_LOG) System.out.println("[ServerManager] cleanup restored flight state for " + puid);
            }
        } catch (Throwable t) {
            if (DEBUG_LOG) System.out.println("[ServerManager] cleanup failed to restore flight state: " + t);
        }
        try {
            if (savedSprinting.containsKey(puid)) {
                boolean prevSprint = savedSprinting.remove(puid);
                player.func_70031_b(prevSprint);
            }
        } catch (Throwable ignored) {}
        // Sent on every call, so a player with no effects receives a zero-shield update each tick.
        try { lifeShieldMap.remove(puid); sendShieldUpdate(puid, player); } catch (Throwable ignored) {}
        try {
            pendingLifeStealTs.remove(puid);
            pendingLifeStealEventDamage.remove(puid);
        } catch (Throwable ignored) {}
        try { lastLifeStealAppliedAt.remove(puid); } catch (Throwable ignored) {}
        // The state and its healed ids stay; only clearPlayer removes them.
        try { endLifeStealState(player); } catch (Throwable ignored) {}
        byPlayer.remove(puid);
    }
    /**
     * Full reset for a player: removes effects and the slow modifier, restores saved flight and
     * sprint flags, and clears the body snapshot, shield, pending heals, debounce and dedup values
     * and the heal state, so a later add starts from scratch. The client is also sent a zero
     * shield.
     */
    public void clearPlayer(EntityPlayerMP player) {
        if (player == null) return;
        UUID puid = player.func_110124_au();
        List<ServerEffectInstance> list = byPlayer.remove(puid);
        try {
            IAttributeInstance attr = player.func_110148_a(SharedMonsterAttributes.field_111263_d);
            if (attr != null) {
                UUID modUUID = getPlayerSlowUUID(puid);
                AttributeModifier existing = attr.func_111127_a(modUUID);
                if (existing != null) {
                    try { attr.func_111124_b(existing); if (DEBUG_LOG) System.out.println("[ServerManager] clearPlayer removed modifier for " + puid); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        try {
            if (savedAllowFlying.containsKey(puid)) {
                boolean prevAllow = savedAllowFlying.remove(puid);
                boolean prevIsFlying = savedIsFlying.remove(puid);
                player.field_71075_bZ.field_75101_c = prevAllow;
                player.field_71075_bZ.field_75100_b = prevIsFlying;
                try {
                    S39PacketPlayerAbilities abilPkt = new S39PacketPlayerAbilities(player.field_71075_bZ);
                    player.field_71135_a.func_147359_a(abilPkt);
                } catch (Throwable ignored2) {}
                if (DEBUG_LOG) System.out.println("[ServerManager] clearPlayer restored flight state for " + puid);
            }
        } catch (Throwable ignored) {}
        try {
            if (savedSprinting.containsKey(puid)) {
                boolean prevSprint = savedSprinting.remove(puid);
                player.func_70031_b(prevSprint);
            }
        } catch (Throwable ignored) {}
        // Removing the snapshot makes the next drain fall back to event damage until a new one is
        // taken.
        try { lastBodyMap.remove(puid); } catch (Throwable ignored) {}
        try { lifeShieldMap.remove(puid); sendShieldUpdate(puid, player); } catch (Throwable ignored) {}
        try {
            pendingLifeStealTs.remove(puid);
            pendingLifeStealEventDamage.remove(puid);
            lastLifeStealAppliedAt.remove(puid);
            lastProcessedDbcDamage.remove(puid);
            lastProcessedDbcTime.remove(puid);
        } catch (Throwable ignored) {}
        try { removeLifeStealStateFully(puid); } catch (Throwable ignored) {}
    }
}
